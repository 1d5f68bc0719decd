/*
 * A video's name with SD and HD urls; url gives hdUrl when it is non-empty, otherwise sdUrl.
 */
package com.obvenia.xakerd.season2hit.model

data class VideoInfo(
    val name: String,
    val sdUrl: String,
    val hdUrl: String,
    var isMark: Boolean = false
) {
    fun hasHdUrl(): Boolean {
        return hdUrl.isNotEmpty()
    }

    val url: String
        get() {
            return if (hasHdUrl()) hdUrl else sdUrl
        }
}
