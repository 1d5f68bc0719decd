package com.obvenia.xakerd.season2hit.util

/**
 * Callback that ignores the given string
 */
internal object NoOpStringCallback : (String) -> Unit {
    override fun invoke(value: String) {}
}
