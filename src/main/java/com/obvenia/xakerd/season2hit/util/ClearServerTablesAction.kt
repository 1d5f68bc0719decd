/*
 * Empties the account's tables on the server, then starts a new sync from this device. All the
 * work runs on a background thread inside one database use block. A begin_sync request with action
 * 2 opens a session, and clear_tables and end_sync both use it. Only after end_sync answers 200
 * are the local HistoryChanges rows set to sync 0 and AppHelper.syncWithAccount started on the UI
 * thread. On any other outcome the finally block dismisses the dialog and calls onFinished. On
 * success, onFinished is passed on to syncWithAccount instead.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.HistoryChanges
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * dialog may be null. This class only dismisses it or passes it on.
 */
class ClearServerTablesAction(

    private val context: Context,
    private val dialog: NumberProgressDialog?,
    private val onFinished : () -> Unit

) {

    fun runClearServerTables() {

        doAsync {

            context.database.use {

                // This is set only when end_sync answers 200. The finally block uses it to decide
                // whether to report the end itself or leave that to syncWithAccount.
                var success = false

                try {

                    val settings = AppSettings

                    val beginResponse = khttp.post(
                        "${settings.siteUrl}/sync/begin_sync",
                        headers = mapOf("authorization" to "Bearer ${settings.shHash}"),
                        json = JSONObject("{\"action\" : 2} ")
                    )

                    // A status other than 200, or a body without "session", gives "", and then no
                    // further request is sent.
                    val session = if (beginResponse.statusCode == 200 && beginResponse.jsonObject.has("session")) // Проверка правильности пришедшего JSON
                        beginResponse.jsonObject.getString("session")
                    else ""

                    if (session.isNotEmpty()) {

                        val clearResponse = khttp.post(
                            "${settings.siteUrl}/sync/clear_tables",
                            headers = mapOf("authorization" to "Bearer ${settings.shHash}"),
                            json = JSONObject(
                                "{\"session\" : \"$session\"}".trimIndent()
                            )
                        )

                        // A missing "result" key throws as well. In either case the finally block
                        // still dismisses the dialog and calls onFinished.
                        if ( clearResponse.statusCode != 200 || clearResponse.jsonObject.getString("result") != "Ok" )
                            throw IllegalArgumentException("Error in Restore")

                        val endResponse = khttp.post(
                            "${settings.siteUrl}/sync/end_sync",
                            headers = mapOf("authorization" to "Bearer ${settings.shHash}"),
                            json = JSONObject("{\"session\" : \"$session\"} ".trimIndent())
                        )

                        if (endResponse.statusCode == 200) success = true

                        if ( success ) {

                            select(
                                "HistoryChanges"
                            )
                                .exec {

                                    // Every row is set to sync 0, one update per _id, so rows 3, 7
                                    // and 9 take three updates.
                                    val parse = this.parseList(classParser<HistoryChanges>())

                                    parse.forEach { history ->

                                        this@use.update(
                                            "HistoryChanges",
                                            "sync" to 0
                                        )
                                            .whereSimple(" _id = ${history._id} ")
                                            .exec()

                                    }
                                }

                            uiThread { AppHelper.syncWithAccount(context, dialog, onFinished) }

                        }

                    }

                } finally {

                    uiThread {

                        if (!success) {

                            dialog?.dismissDialog()

                            onFinished()

                        }

                    }
                }
            }

        }

    }

}
