/*
 * News article with id, key, date and a mutable new-flag.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

data class EnjoyNews(
    val id: Int,
    val title: String,
    val article: String,
    val date: String,
    val key: String,
    var isNew: Boolean = false
)
