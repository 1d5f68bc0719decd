/*
 * Gesture events a player view receives from SwipeTouchListener: vertical swipes split by screen
 * half, horizontal swipes and taps.
 */
package com.obvenia.xakerd.season2hit.player

interface PlayerGestureCallbacks {
    fun onSwipeUpLeft()
    fun onSwipeDownLeft()
    fun onSwipeUpRight()
    fun onSwipeDownRight()

    fun onSwipeRight()
    fun onSwipeLeft()
    fun onTap()
}
