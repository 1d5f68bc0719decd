package com.obvenia.xakerd.season2hit.fragment

/**
 * Both callbacks get the item position; a long click also gets a view id.
 */
interface ItemEventListener {
    fun onItemClick(position: Int)

    fun onItemLongClick(position: Int, viewId: Int): Boolean
}
