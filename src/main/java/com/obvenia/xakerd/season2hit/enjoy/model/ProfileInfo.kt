/*
 * A player's nickname together with their puzzle rating and coin count.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

data class ProfileInfo(
    val nickName: String,
    val puzzleRate: Int,
    val coin: Int,
)
