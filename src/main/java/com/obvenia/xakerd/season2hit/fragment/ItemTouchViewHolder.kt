/*
 * Hooks for a view holder when touch selection starts and when it is cleared.
 */
package com.obvenia.xakerd.season2hit.fragment

interface ItemTouchViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
