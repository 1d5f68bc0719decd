/*
 * Downloads the HD server ordering from the site, intended for a background thread. On HTTP 200 it
 * hands the "order1" and "order2" arrays to OrderApplyTask on the UI thread.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

class OrderFetchTask(private val context: Context) : (AnkoAsyncContext<AppHelper>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<AppHelper>) = fetchOrder(async)

    private fun fetchOrder(async: AnkoAsyncContext<AppHelper>) {
        val url = AppSettings.siteUrl + "/get/scheme/hd"

        val response = khttp.get(url)

        // Any other status leaves the server lists unchanged.
        if (response.statusCode == 200) {
            val data = JSONObject(response.text)
            val hdServers = data.getJSONArray("order1")
            this.context.runOnUiThread(OrderApplyTask(
                hdServers,
                data.getJSONArray("order2")
            ))
        }
    }
}
