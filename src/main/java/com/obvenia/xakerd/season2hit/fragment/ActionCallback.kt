package com.obvenia.xakerd.season2hit.fragment

/**
 * Both methods are abstract, so every implementer must define both.
 */
interface ActionCallback {
    fun onDismiss()
    fun onAction()
}
