/*
 * Help entry with title, description and current/next position numbers.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

class EnjoyHelp(
    val current: Int,
    val next: Int,
    val title: String,
    val description: String,
)
