package com.obvenia.xakerd.season2hit.fragment

/**
 * Implementers return the text to use as their title.
 */
interface TitleProvider {
    fun getTitle(): String
}
