package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import com.obvenia.xakerd.season2hit.util.ProgressDialog2

/**
 * Saves the fetched cookie, closes the dialog opened by loadSiteData and refreshes the rows. It
 * uses the captured activity, not the invoke argument.
 */
class LoadSiteDataCallback(private val activity: TvActivity, private val cookie: String) :
    (TvActivity) -> Unit {
    override fun invoke(p1: TvActivity) {
        saveCookieAndRefresh(p1)
    }

    private fun saveCookieAndRefresh(activity: TvActivity) {
        this.activity.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit()
            .putString("site_cookie", cookie).apply()
        val progressDialog: ProgressDialog2 = this.activity.progressDialog
        progressDialog.dismissDialog()
        this.activity.reloadFragment()
    }
}
