/*
 * Copies two JSON arrays of server names into string arrays and stores them in VideoParser as the
 * HD and temporary HD lists; the passed Context is unused.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import org.json.JSONArray

class OrderApplyTask(private val hdServers: JSONArray, private val hdTempServers: JSONArray) : (Context) -> Unit {

    override fun invoke(context: Context) = applyOrder(context)

    private fun applyOrder(context: Context) {
        VideoParser.setHdServers(Array(this.hdServers.length()) { this.hdServers.getString(it) })
        VideoParser.setHdTempServers(Array(this.hdTempServers.length()) { this.hdTempServers.getString(it) })
    }
}
