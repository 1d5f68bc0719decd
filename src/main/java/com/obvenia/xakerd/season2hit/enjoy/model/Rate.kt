/*
 * Rating row by nickname, optionally marked as the player's own.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

data class Rate(
    val nickName: String,
    val rate: Int,
    val isMy: Boolean = false,
)
