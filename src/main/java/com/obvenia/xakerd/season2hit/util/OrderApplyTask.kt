package com.obvenia.xakerd.season2hit.util

import android.content.Context
import org.json.JSONArray

class OrderApplyTask(private val order1: JSONArray, private val order2: JSONArray) : (Context) -> Unit {

    override fun invoke(context: Context) = applyOrder(context)

    private fun applyOrder(context: Context) {
        // Each JSON array is copied into a String array of the same length and order.
        VideoParser.setHdServers(Array(this.order1.length()) { this.order1.getString(it) })
        VideoParser.setHdTempServers(Array(this.order2.length()) { this.order2.getString(it) })
    }
}
