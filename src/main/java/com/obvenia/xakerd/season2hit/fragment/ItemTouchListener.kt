package com.obvenia.xakerd.season2hit.fragment

/**
 * A dismiss gets the item position; a move gets the positions it moves from and to.
 */
interface ItemTouchListener {
    fun onItemDismiss(position: Int)

    fun onItemMove(from: Int, to: Int): Boolean
}
