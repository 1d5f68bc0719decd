/*
 * Receives fetched site keys on the UI thread, persists them under app_key and app_time, and
 * mirrors them into AppSettings so they take effect without a reload.
 */
package com.obvenia.xakerd.season2hit.tv

import com.obvenia.xakerd.season2hit.prefs.AppSettings

class SiteKeyCallback(private val activity: TvActivity, private val appKey: String?, private val appTime: String?) : (TvActivity) -> Unit {
    override fun invoke(activity: TvActivity) {
        saveSiteKeys(activity)
    }

    private fun saveSiteKeys(activity: TvActivity) {
        val preferences = this.activity.preferences
        // A null key removes its preference entry, while AppSettings gets an empty string instead.
        preferences.edit().putString("app_key", appKey).putString("app_time", appTime).apply()
        AppSettings.appKey = appKey.orEmpty()
        AppSettings.appTime = appTime.orEmpty()
        // Hints are turned on only after the keys are stored.
        AppSettings.showHints = true
    }
}
