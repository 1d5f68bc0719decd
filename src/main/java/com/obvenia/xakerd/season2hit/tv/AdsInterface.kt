/*
 * Host activities may implement this; MainGridFragment passes its item-opening action to showAd as
 * the callback.
 */
package com.obvenia.xakerd.season2hit.tv

interface AdsInterface {
    fun showAd(callback: () -> Unit)
}
