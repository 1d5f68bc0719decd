/*
 * A site with an alternative url and an array of paths; equality compares path by reference.
 */
package com.obvenia.xakerd.season2hit.model

data class ServerInfo(
    val site: String,
    val alternativeUrl: String,
    val path: Array<String>
)
