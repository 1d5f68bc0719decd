/*
 * A named value with a description and an availability flag.
 */
package com.obvenia.xakerd.season2hit.model

data class OriginInfo(
    val name: String,
    val value: String,
    val description: String,
    val available: Boolean
)
