package com.obvenia.xakerd.season2hit.tv

/**
 * Shows the blocking exit dialog on the captured activity; the invoke argument is ignored.
 */
class ExitAfterCheckCallback(private val activity: TvActivity) : (TvActivity) -> Unit {
    override fun invoke(p1: TvActivity) {
        exitApp(p1)
    }

    private fun exitApp(activity: TvActivity) {
        TvActivity.showExitDialog(this.activity)
    }
}
