/*
 * Immutable comment record; its four flags default to a main-dialog entry that is not a spoiler,
 * off-topic or admin.
 */
package com.obvenia.xakerd.season2hit.model

data class Comment(val nick: String, val text: String, val img: String, val rate: Int, val date: String, val isMainDialog : Boolean = true, val isSpoiler : Boolean = false, val isOffTop : Boolean = false, val isAdmin : Boolean = false)
