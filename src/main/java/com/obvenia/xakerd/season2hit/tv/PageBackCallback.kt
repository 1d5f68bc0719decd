/*
 * Adapts a plain lambda to DismissListener and calls it on each onDismissed.
 */
package com.obvenia.xakerd.season2hit.tv

class PageBackCallback(private val callback: () -> Unit) : DismissListener {
    override fun onDismissed() {
        onDismiss()
    }

    private fun onDismiss() {
        callback()
    }
}
