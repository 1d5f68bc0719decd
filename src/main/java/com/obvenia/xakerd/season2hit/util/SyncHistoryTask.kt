/*
 * Uploads unsynced local history changes to the site in one session, reporting the outcome through
 * a shared BooleanRef. It loads every tracked table and both the synced and pending HistoryChanges
 * rows. It then checks that the server's change count and last hash match what this device has
 * already synced. Next it opens a session and posts pending changes in batches of up to 100, each
 * with a snapshot of its row, and closes the session. Progress and the final dialog are posted to
 * the UI thread through the Anko async context.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.uiThread
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * success starts as the caller's flag; it is set false on a server mismatch and true only when
 * nothing is pending or end_sync returns 200.
 */
class SyncHistoryTask(
    private val success: Ref.BooleanRef,
    private val async: AnkoAsyncContext<AppHelper>,
    private val dialog: NumberProgressDialog?,
    private val context: Context,
    private val onDone: () -> Unit
) : (SQLiteDatabase) -> Unit {

    override fun invoke(db: SQLiteDatabase) = syncHistory(db)

    private fun syncHistory(db: SQLiteDatabase) {
        try {
            val gson = Gson()
            // Each table is loaded whole so that every change can be matched to its row by _id in
            // memory.
            val favoriteBase = db.select("Favorite").exec(FavoritesListQuery)
            val favoriteMovieBase = db.select("FavoriteMovie").exec(FavoriteMovieQuery)
            val historyMovieBase = db.select("HistoryMovie").exec(HistoryMovieQuery)
            val markBase = db.select("Mark").exec(MarkListQuery)
            val markMovieBase = db.select("MarkMovie").exec(MarkMovieQuery)
            val historyBase = db.select("History").exec(HistoryQuery)
            val seeLaterBase = db.select("SeeLater").exec(SeeLaterQuery)
            // Changes already marked sync=1, in _id order; their count and last hash describe what
            // the server should hold.
            val syncedChanges =
                    db.select("HistoryChanges").whereArgs("sync=1").orderBy("_id").exec(HistoryChangesListQuery)
            val changeListSize: Int = syncedChanges.size
            // Hash of the last synced change, or an empty string when nothing has been synced
            // yet.
            val historyHash: String = syncedChanges.lastOrNull()?.hash ?: ""
            val historyChangesBase =
                    db.select("HistoryChanges").whereArgs("sync=0").orderBy("_id").exec(HistoryChangesQuery)

            val appSettings = AppSettings

            val urlCount = "${appSettings.siteUrl}/sync/count_changes"
            val headersCount = mapOf("authorization" to "Bearer ${appSettings.shHash}")
            var count = 0
            var hash = ""

            // If this request fails, count stays 0 and hash stays empty, which still passes the
            // check below for a device with no synced changes.
            val responseCount = khttp.get(urlCount, headers = headersCount)
            if (responseCount.statusCode == 200) {
                count = responseCount.jsonObject.getInt("count")
                hash = responseCount.jsonObject.getString("last_hash")
            }

            // The server must hold exactly the changes already synced from this device
            if (count != changeListSize || hash != historyHash) {
                success.element = false
                return
            }

            // Nothing pending counts as success without opening a session.
            if (historyChangesBase.isEmpty()) {
                success.element = true
                return
            }

            val urlBegin = "${appSettings.siteUrl}/sync/begin_sync"
            val headersBegin = mapOf("authorization" to "Bearer ${appSettings.shHash}")
            // The session starts from the last synced hash, so the server can chain the new
            // changes after it.
            val jsonBegin = JSONObject("""{"hash" : "$historyHash", "action" : 0} """.trimIndent())
            var session = ""

            val responseBegin =
                    khttp.post(urlBegin, headers = headersBegin, json = jsonBegin)
            if (responseBegin.statusCode == 200) {
                if (responseBegin.jsonObject.has("session")) {
                    session = responseBegin.jsonObject.getString("session")
                }
            }

            // Without a session the task returns with success still false; the finally block still
            // shows the result dialog.
            if (session.isEmpty()) {
                return
            }

            if (count != changeListSize) {
                return
            }

            var sendCount = 0
            var progressStep = 100.0
            val progress = Ref.DoubleRef()

            // Progress step per sent batch of 100 changes
            if (historyChangesBase.size > 100) {
                progressStep = 100 / (historyChangesBase.size / 100.0)
            }

            var sendItemsString = ""

            for ((index, change) in historyChangesBase.withIndex()) {
                val tableJson: String
                val rowJson: String

                // A change with action 2 sends an empty row. Otherwise the change sends the last
                // loaded row of its table whose _id equals tableId, and unknown tables also get an
                // empty row.
                when {
                    change.action == 2 -> rowJson = "{}"
                    change.tableName == "HistoryMovie" -> rowJson =
                            gson.toJson(historyMovieBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    change.tableName == "History" -> rowJson =
                            gson.toJson(historyBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    change.tableName == "FavoriteMovie" -> rowJson =
                            gson.toJson(favoriteMovieBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    change.tableName == "Mark" -> rowJson =
                            gson.toJson(markBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    change.tableName == "MarkMovie" -> rowJson =
                            gson.toJson(markMovieBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    change.tableName == "SeeLater" -> rowJson =
                            gson.toJson(seeLaterBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    change.tableName == "Favorite" -> rowJson =
                            gson.toJson(favoriteBase.lastOrNull { row -> row._id == change.tableId }) ?: "{}"
                    else -> rowJson = "{}"
                }

                // Gson serializes a missing row as the text "null", which is replaced here by an
                // empty object.
                if (rowJson.contentEquals("null")) {
                    tableJson = "{}"
                } else {
                    tableJson = rowJson
                }

                // The change is marked synced as soon as it is added to the current batch, before
                // that batch is posted.
                db.update("HistoryChanges", "sync" to 1)
                        .whereArgs("_id == ${change._id}").exec()

                sendCount++

                sendItemsString += """{"history" : ${gson.toJson(change)}, "table" : $tableJson}"""

                // A batch is posted when it reaches 100 items or at the last change; for 205
                // changes, posts happen at indexes 99, 199 and 204.
                if (sendCount != 100 && index != historyChangesBase.lastIndex) {
                    sendItemsString += ","

                } else {
                    val url = "${appSettings.siteUrl}/sync/sync_table"
                    val headers = mapOf("authorization" to "Bearer ${appSettings.shHash}")
                    val json =
                            JSONObject("""{"session" : "$session", "tables" : [$sendItemsString]}""".trimIndent())

                    val response =
                            khttp.post(url, headers = headers, json = json)
                    // Any reply other than "Ok" aborts the whole sync. The finally block still
                    // runs with success left false.
                    if (response.jsonObject.getString("info") != "Ok") {
                        throw IllegalArgumentException("Error in Sync")
                    }
                    // Advances the shared progress value by one step on the UI thread after each
                    // accepted batch.
                    async.uiThread(ProgressAction(
                        progress,
                        progressStep,
                        dialog
                    ))
                    sendItemsString = ""
                    sendCount = 0
                }
            }

            val urlEnd = "${appSettings.siteUrl}/sync/end_sync"
            val headersEnd = mapOf("authorization" to "Bearer ${appSettings.shHash}")
            val jsonEnd = JSONObject("""{"session" : "$session"} """.trimIndent())

            // The session is closed only after every batch returned "Ok".
            val status = khttp.post(urlEnd, headers = headersEnd, json = jsonEnd).statusCode

            if (status == 200) {
                success.element = true
            }
        } finally {
            // Runs after every return path and after exceptions, which still propagate afterwards,
            // so the dialog and onDone handling always get the final flag.
            async.uiThread(SyncDialogAction(
                    dialog,
                    success,
                    context,
                    onDone
                )
            )
        }
    }
}
