package com.obvenia.xakerd.season2hit.fragment

/**
 * Single-method listener; the new subtitle arrives as a plain string.
 */
interface SubtitleListener {
    fun onSubtitleChanged(subtitle: String)
}
