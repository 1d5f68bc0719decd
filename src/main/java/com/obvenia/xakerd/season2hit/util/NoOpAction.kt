package com.obvenia.xakerd.season2hit.util

/**
 * A shared callback that does nothing, for any place that requires a () -> Unit but has no
 * follow-up work.
 */
object NoOpAction : () -> Unit {

    override fun invoke() {
    }

}
