/*
 * Runs on the UI thread after a status check returns 200 and shows the sync-and-exit dialog for
 * the constructor's activity.
 */
package com.obvenia.xakerd.season2hit.tv

class ExitAfterCheckCallback(private val activity: TvActivity) : (TvActivity) -> Unit {
    override fun invoke(activity: TvActivity) {
        exitApp(activity)
    }

    private fun exitApp(activity: TvActivity) {
        TvActivity.showExitDialog(this.activity)
    }
}
