package com.obvenia.xakerd.season2hit.tv

import com.obvenia.xakerd.season2hit.prefs.AppSettings

/**
 * Run by the restart dialog; clearing isRestartNeeded stops onResume from offering the restart
 * again.
 */
object RestartLaterAction : () -> Unit {
    override fun invoke() {
        clearRestartFlag()
    }

    private fun clearRestartFlag() {
        AppSettings.isRestartNeeded = false
    }
}
