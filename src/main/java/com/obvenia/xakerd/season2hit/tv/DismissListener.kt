/*
 * Single callback invoked when a promo screen is closed.
 */
package com.obvenia.xakerd.season2hit.tv

import java.io.Serializable

interface DismissListener : Serializable {
    fun onDismissed()
}
