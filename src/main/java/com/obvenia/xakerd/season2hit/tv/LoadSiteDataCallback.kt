/*
 * Runs on the UI thread once the site cookie is computed: it stores the cookie in Preferences,
 * closes the progress dialog and refreshes the browse fragment.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context

class LoadSiteDataCallback(private val activity: TvActivity, private val cookie: String) :
    (TvActivity) -> Unit {
    override fun invoke(activity: TvActivity) {
        saveCookieAndRefresh(activity)
    }

    private fun saveCookieAndRefresh(activity: TvActivity) {
        // The write uses apply, so it completes asynchronously.
        this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
            .putString("site_cookie", cookie).apply()
        this.activity.progressDialog.dismissDialog()
        this.activity.reloadFragment()
    }
}
