package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import k.b.a.d
import k.b.a.e_2
import org.json.JSONObject

class OrderFetchTask(private val context: Context) : (e_2<AppHelper>) -> Unit {

    override fun invoke(async: e_2<AppHelper>) = fetchOrder(async)

    private fun fetchOrder(async: e_2<AppHelper>) {
        val url = AppSettings.siteUrl + "/get/scheme/hd"

        val response = g.b(url)

        // On any status other than 200, nothing is applied and the current server lists stay as
        // they were.
        if (response.e() == 200) {
            val data = JSONObject(response.d())
            val sets = data.getJSONArray("order1")
            this.context.d(OrderApplyTask(
                sets,
                data.getJSONArray("order1")
            ))
        }
    }
}
