/*
 * A favorite page's name, url and new flag, with count defaulting to 0.
 */
package com.obvenia.xakerd.season2hit.model

data class FavoriteInfo(
    val namePage: String,
    val urlPage: String,
    val isNew: Boolean,
    val count: Int = 0
)
