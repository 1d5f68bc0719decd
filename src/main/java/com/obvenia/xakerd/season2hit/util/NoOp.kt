package com.obvenia.xakerd.season2hit.util

/** Action that does nothing. */
internal object NoOp {
    /**
     * Use this wherever an action is required but nothing should happen.
     */
    fun doNothing() {
        // intentionally empty
    }
}
