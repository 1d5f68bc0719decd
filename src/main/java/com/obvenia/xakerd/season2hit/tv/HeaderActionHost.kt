/*
 * Title views that implement this let the browse fragment attach play and quit handlers and toggle
 * orb visibility.
 */
package com.obvenia.xakerd.season2hit.tv

import android.view.View

interface HeaderActionHost {
    fun setOnQuitClickListener(listener: View.OnClickListener)
    fun setOnPlayClickListener(listener: View.OnClickListener)
    fun setOrbsVisible(visible: Boolean)
}
