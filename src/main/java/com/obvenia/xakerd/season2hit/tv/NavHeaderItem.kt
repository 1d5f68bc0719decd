/*
 * Leanback header item that also carries an icon resource id, with -1 exposed as noIcon.
 */
package com.obvenia.xakerd.season2hit.tv

import androidx.leanback.widget.HeaderItem

class NavHeaderItem(name: String, id: Long, val iconRes: Int) : HeaderItem(id, name) {
    companion object {
        private val NO_ICON = -1

        val noIcon get() = NO_ICON
    }
}
