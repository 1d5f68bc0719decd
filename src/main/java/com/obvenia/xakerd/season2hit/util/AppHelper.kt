/*
 * Collects the app's shared helpers in one object: pulling account history from the server into
 * the local database, starting background tasks, building dialogs, permission requests, URL
 * building and backup-folder lookup. The restore path in restoreHistory runs begin_sync, then a
 * chain of restore_table batches, each naming the hash of the next, then end_sync. Everything it
 * writes sits in one database transaction that is committed only when end_sync answers 200. The
 * other task helpers wrap a task object in doAsync, and some return the Future so callers can wait
 * or cancel. Their state lives in AppSettings and SeasonState rather than in this object.
 */
package com.obvenia.xakerd.season2hit.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Environment
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.google.android.gms.ads.AdView
import com.google.gson.Gson
import com.jakewharton.processphoenix.ProcessPhoenix
import com.obvenia.xakerd.season2hit.Favorite
import com.obvenia.xakerd.season2hit.FavoriteMovie
import com.obvenia.xakerd.season2hit.History
import com.obvenia.xakerd.season2hit.HistoryChanges
import com.obvenia.xakerd.season2hit.HistoryMovie
import com.obvenia.xakerd.season2hit.MainActivity
import com.obvenia.xakerd.season2hit.Mark
import com.obvenia.xakerd.season2hit.MarkMovie
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.SeeLater
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.tv.TvActivity
import java.io.File
import java.util.Calendar
import java.util.concurrent.Future
import org.jetbrains.anko.db.MapRowParser
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Runs local history changes through a server sync session and opens the player. The callers
 * supply threading and UI context. Also holds the app's shared helpers: the sync and update tasks,
 * dialogs, permissions, site URLs and the backup folder.
 */
@Suppress("DEPRECATION")
object AppHelper {

    /**
     * The server sends table names as data, and the delete branch of restoreHistory uses that name
     * directly as an SQL table name, so only these seven names are allowed to reach it; any other
     * name deletes nothing.
     */
    private val syncedTables = setOf("MarkMovie", "Mark", "History", "Favorite",
            "FavoriteMovie", "HistoryMovie", "SeeLater")

    /**
     * quality is treated as HD only when it equals 1. A null nameFilm opens no player and shows a
     * warning instead.
     */
    fun openPlayer(context: Context, loadingDialog: LoadingDialog, position: Int, quality: Int, idVideo: Long,
                   idSerial: String, translate: String, nameFilm: String?) {

        // The background block does no work of its own; both branches hop straight back to the UI
        // thread, where the dialog and activity calls must run.
        doAsync {

            if (nameFilm != null) {
                uiThread {
                    // The loading dialog is dismissed before the player starts, so it does not
                    // stay over the new activity.
                    loadingDialog.dismissDialog()
                    context.startActivity(
                            PlayerActivity.createIntent(context, position, quality == 1, idVideo, idSerial, translate, nameFilm)
                    )
                }
            } else {
                uiThread {
                    loadingDialog.dismissDialog()
                    // Not cancelable, so the user must press the single button, whose empty
                    // handler just closes the dialog.
                    AlertDialog.Builder(context)
                            .setTitle(R.string.text_about_function)
                            .setMessage(R.string.warn_fun_auto_play)
                            .setCancelable(false)
                            .setPositiveButton(R.string.yes) { _, _ -> }
                            .show()
                }
            }
        }
    }

    /**
     * The action value is sent unchanged to begin_sync. success runs on the UI thread after the
     * dialog closes, and only when the restore reached its end or the server answered with result
     * "last".
     */
    fun restoreHistory(context: Context, action: Int, progressDialog: NumberProgressDialog? = null, success: () -> Unit = {}) {

        // Written on the background thread and read in the finally block's UI callback; it stays
        // false on every early exit and on any exception.
        var endOk = false
        // The caller's dialog is reused when given, else a new one is made; showDialog runs on the
        // calling thread, so this method must be called from the UI thread.
        val dialog = progressDialog ?: NumberProgressDialog(context)
        dialog.showDialog()

        doAsync {

            // The whole exchange, network calls included, runs inside one database use block on
            // the background thread.
            context.database.use {

                try {
                    // Every insert, update and delete below belongs to this transaction, so
                    // nothing becomes permanent until setTransactionSuccessful is reached.
                    beginTransaction()
                    val gson = Gson()

                    // hash of the last change already synced with the server
                    val hash = select("HistoryChanges").whereArgs("sync=1").orderBy("_id")
                            .exec { parseList(classParser<HistoryChanges>()) }.lastOrNull()?.hash ?: ""

                    // Becomes true if at least one HistoryChanges row has sync=0. With a local
                    // unsynced change, the server is never contacted and success is not invoked.
                    var hasUnsyncedChanges = false
                    // The row parser is used only for its side effect: it runs once per matching
                    // row and flips the flag; the parsed list is thrown away.
                    select("HistoryChanges").whereArgs("sync=0").exec {
                        parseList(object: MapRowParser<Boolean> {
                            override fun parseRow(columns: Map<String, Any?>): Boolean {

                                hasUnsyncedChanges = true

                                return true
                            }
                        })
                    }

                    // Leaving here skips every network call; finally still ends the transaction,
                    // which has written nothing, and closes the dialog without calling success.
                    if(hasUnsyncedChanges){
                        return@use
                    }

                    // hash comes from the sync=1 row with the highest _id, the last that orderBy
                    // returns. An empty string is sent when no such row exists. action is
                    // inserted into the JSON as a bare number.
                    val response = khttp.post(AppSettings.siteUrl + "/sync/begin_sync",
                            headers = mapOf("authorization" to "Bearer " + AppSettings.shHash),
                            json = JSONObject("{\"hash\" : \"$hash\", \"action\" : $action} ".trimIndent()))

                    // A non-200 status or a body without a session key both give an empty session,
                    // which ends the restore below.
                    val session = if(response.statusCode == 200 && response.jsonObject.has("session")) {
                        response.jsonObject.getString("session")
                    }
                    else{
                        ""
                    }

                    // Read whatever the status is; a body with no result key makes getString throw
                    // a JSONException, and the finally block then only closes the dialog.
                    val isLast = response.jsonObject.getString("result") == "last"

                    // percentStep is the share of the bar each batch adds, and progress is the
                    // running total shown in the dialog.
                    var percentStep = 0.0
                    var progress = 0.0

                    // With no session there is nothing to restore; a result of "last" still counts
                    // as finished, so success runs.
                    if(session.isEmpty()){
                        if(isLast){
                            endOk = true
                        }
                        return@use
                    }

                    // The first link of the batch chain. Each restore_table reply carries
                    // next_hash; an empty hash ends the loop, e.g. A gives a batch and B, B gives
                    // a batch and "", then end_sync is called.
                    var hashFromServer = if(response.jsonObject.has("hash")) {
                        response.jsonObject.getString("hash")
                    }
                    else{
                        ""
                    }

                    // Exits only through the return in the else branch or through an exception
                    // from a request or a JSON read.
                    while (true) {

                        if(hashFromServer.isNotEmpty()){

                            // Each batch is requested by session plus the current hash, so the
                            // batches arrive in chain order.
                            val restoreResponse = khttp.post(AppSettings.siteUrl + "/sync/restore_table",
                                    headers = mapOf("authorization" to "Bearer " + AppSettings.shHash),
                                    json = JSONObject("{\"session\" : \"$session\", \"hash\" : \"$hashFromServer\"}".trimIndent()))

                            // Throwing abandons the transaction, so every batch already written in
                            // this run is rolled back and success is not called.
                            if (restoreResponse.statusCode != 200) {
                                throw IllegalArgumentException("Error in Restore")
                            }

                            hashFromServer = restoreResponse.jsonObject.getString("next_hash")
                            val tables = restoreResponse.jsonObject.getJSONArray("tables")

                            // The step comes from the first batch and is kept; a reply giving 0.0
                            // leaves it to be read again from the next batch.
                            if(percentStep == 0.0){
                                percentStep = restoreResponse.jsonObject.getDouble("percent_step")
                            }

                            for(t in 0 until tables.length()){

                                // table holds the row's columns and history holds the change
                                // record that describes it.
                                val table = tables.getJSONObject(t).getJSONObject("table")
                                // Gson maps the history JSON fields onto HistoryChanges by name.
                                val history = gson.fromJson(tables.getJSONObject(t).getJSONObject("history").toString(), HistoryChanges::class.java)

                                // The server's change record is copied into the local log with its
                                // own _id, sync flag and hash.
                                insert(
                                        "HistoryChanges",
                                        "_id"       to history._id,
                                        "sync"      to history.sync,
                                        "action"    to history.action,
                                        "hash"      to history.hash,
                                        "tableId"   to history.tableId,
                                        "tableName" to history.tableName
                                )

                                // Actions 0 and 1 both upsert the row into its table; any other
                                // action value takes the delete branch.
                                if(history.action == 0 || history.action == 1) {

                                    when (history.tableName) {
                                        "MarkMovie" -> {

                                            val mark = gson.fromJson(table.toString(), MarkMovie::class.java)

                                            // An empty JSON object for the row skips the upsert,
                                            // though the change record above is still inserted.
                                            if (table.length() > 0) {
                                                // The existence check uses the _id inside the server
                                                // row: no local row means insert, otherwise update.
                                                if (select("MarkMovie").whereArgs("_id={id}", "id" to mark._id)
                                                                .exec { parseOpt(classParser<MarkMovie>()) } == null) {

                                                    // The object field quality is written to the column
                                                    // named qualty.
                                                    insert(
                                                            "MarkMovie",
                                                            "_id" to mark._id,
                                                            "idMovie" to mark.idMovie,
                                                            "translateId" to mark.translateId,
                                                            "lastDuration" to mark.lastDuration,
                                                            "qualty" to mark.quality
                                                    )
                                                } else {
                                                    // Updates the row whose _id equals history.tableId,
                                                    // rewriting every listed column, _id included, with
                                                    // the server's values.
                                                    update("MarkMovie",
                                                            "_id" to mark._id,
                                                            "idMovie" to mark.idMovie,
                                                            "translateId" to mark.translateId,
                                                            "lastDuration" to mark.lastDuration,
                                                            "qualty" to mark.quality
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()
                                                }
                                            }

                                        }
                                        "Mark" -> {

                                            val mark =
                                                    gson.fromJson(table.toString(), Mark::class.java)

                                            if (table.length() > 0) {
                                                if (select("Mark").whereArgs("_id={id}", "id" to mark._id)
                                                                .exec { parseOpt(classParser<Mark>()) } == null) {

                                                    // A new Mark row gets endBool from the server copy.
                                                    insert(
                                                            "Mark",
                                                            "_id" to mark._id,
                                                            "idSerial" to mark.idSerial,
                                                            "name" to mark.name,
                                                            "lastDuration" to mark.lastDuration,
                                                            "translate" to mark.translate,
                                                            "endBool" to mark.endBool,
                                                            "number" to mark.number
                                                    )
                                                } else {
                                                    // endBool is not in this column list, so an existing
                                                    // row keeps its local endBool value.
                                                    update("Mark",
                                                            "_id" to mark._id,
                                                            "idSerial" to mark.idSerial,
                                                            "name" to mark.name,
                                                            "lastDuration" to mark.lastDuration,
                                                            "translate" to mark.translate,
                                                            "number" to mark.number
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()
                                                }
                                            }

                                        }
                                        "History" -> {

                                            val hist =
                                                    gson.fromJson(table.toString(), History::class.java)

                                            if (table.length() > 0) {
                                                if (select("History").whereArgs("_id={id}", "id" to hist._id)
                                                                .exec { parseOpt(classParser<History>()) } == null) {

                                                    insert(
                                                            "History",
                                                            "_id" to hist._id,
                                                            "idSerial" to hist.idSerial,
                                                            "name" to hist.name,
                                                            "message" to hist.message,
                                                            "translate" to hist.translate,
                                                            "url" to hist.url
                                                    )
                                                } else {
                                                    update("History",
                                                            "_id" to hist._id,
                                                            "idSerial" to hist.idSerial,
                                                            "name" to hist.name,
                                                            "message" to hist.message,
                                                            "translate" to hist.translate,
                                                            "url" to hist.url
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()
                                                }
                                            }

                                        }
                                        "Favorite" -> {

                                            // Favorite is the only table whose insert also touches
                                            // a second table and may make a network call.
                                            val favorite =
                                                    gson.fromJson(table.toString(), Favorite::class.java)

                                            if (table.length() > 0) {
                                                if (select("Favorite").whereArgs("_id={id}", "id" to favorite._id)
                                                                .exec { parseOpt(classParser<Favorite>()) } == null) {

                                                    // Inserted together with the FavoriteMessage row
                                                    // below, inside the same transaction.
                                                    insert(
                                                            "Favorite",
                                                            "_id" to favorite._id,
                                                            "idSerial" to favorite.idSerial,
                                                            "name" to favorite.name,
                                                            "number" to favorite.number,
                                                            "translate" to favorite.translate,
                                                            "url" to favorite.url
                                                    )

                                                    // Each newly restored favorite gets a message row
                                                    // keyed by idSerial, with an empty message and
                                                    // oldMessage set to "new".
                                                    insert(
                                                            "FavoriteMessage",
                                                            "idSerial" to favorite.idSerial,
                                                            "message" to "",
                                                            "oldMessage" to "new"
                                                    )

                                                    // With autoElevation on, fetchSiteCookie runs inline
                                                    // for each new favorite, on this background thread.
                                                    if (AppSettings.autoElevation) {
                                                        fetchSiteCookie(favorite.idSerial)
                                                    }

                                                } else {
                                                    // The update path adds no FavoriteMessage row, so
                                                    // only favorites that were missing locally get one.
                                                    update("Favorite",
                                                            "_id" to favorite._id,
                                                            "idSerial" to favorite.idSerial,
                                                            "name" to favorite.name,
                                                            "number" to favorite.number,
                                                            "translate" to favorite.translate,
                                                            "url" to favorite.url
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()
                                                }
                                            }


                                        }
                                        "FavoriteMovie" -> {

                                            // FavoriteMovie and HistoryMovie share a column
                                            // layout; originalName goes to the original_name
                                            // column.
                                            val favMov = gson.fromJson(table.toString(), FavoriteMovie::class.java)

                                            if (table.length() > 0) {
                                                if (select("FavoriteMovie").whereArgs("_id={id}", "id" to favMov._id)
                                                                .exec { parseOpt(classParser<FavoriteMovie>()) } == null) {

                                                    insert(
                                                            "FavoriteMovie",
                                                            "_id" to favMov._id,
                                                            "movieId" to favMov.movieId,
                                                            "data" to favMov.data,
                                                            "name" to favMov.name,
                                                            "original_name" to favMov.originalName,
                                                            "translateId" to favMov.translateId
                                                    )

                                                } else {
                                                    update("FavoriteMovie",
                                                            "_id" to favMov._id,
                                                            "movieId" to favMov.movieId,
                                                            "data" to favMov.data,
                                                            "name" to favMov.name,
                                                            "original_name" to favMov.originalName,
                                                            "translateId" to favMov.translateId
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()

                                                }
                                            }

                                        }
                                        "HistoryMovie" -> {

                                            val histMov = gson.fromJson(table.toString(), HistoryMovie::class.java)

                                            if (table.length() > 0) {
                                                if (select("HistoryMovie").whereArgs("_id={id}", "id" to histMov._id)
                                                                .exec { parseOpt(classParser<HistoryMovie>()) } == null) {

                                                    insert(
                                                            "HistoryMovie",
                                                            "_id" to histMov._id,
                                                            "movieId" to histMov.movieId,
                                                            "data" to histMov.data,
                                                            "name" to histMov.name,
                                                            "original_name" to histMov.originalName,
                                                            "translateId" to histMov.translateId
                                                    )

                                                } else {
                                                    update("HistoryMovie",
                                                            "_id" to histMov._id,
                                                            "movieId" to histMov.movieId,
                                                            "data" to histMov.data,
                                                            "name" to histMov.name,
                                                            "original_name" to histMov.originalName,
                                                            "translateId" to histMov.translateId
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()

                                                }
                                            }

                                        }
                                        "SeeLater" -> {

                                            // SeeLater carries only idSerial, name and url besides
                                            // _id.
                                            val later = gson.fromJson(table.toString(), SeeLater::class.java)

                                            if (table.length() > 0) {
                                                if (select("SeeLater").whereArgs("_id={id}", "id" to later._id)
                                                                .exec { parseOpt(classParser<SeeLater>()) } == null) {

                                                    insert(
                                                            "SeeLater",
                                                            "_id" to later._id,
                                                            "idSerial" to later.idSerial,
                                                            "name" to later.name,
                                                            "url" to later.url
                                                    )
                                                } else {
                                                    update("SeeLater",
                                                            "_id" to later._id,
                                                            "idSerial" to later.idSerial,
                                                            "name" to later.name,
                                                            "url" to later.url
                                                    ).whereArgs("_id={id}", "id" to history.tableId).exec()
                                                }
                                            }

                                        }
                                    }
                                }
                                else{
                                    // Only a Favorite deletion with autoElevation on reaches the
                                    // server and removes the matching FavoriteMessage row; other
                                    // deletions are purely local.
                                    if(AppSettings.autoElevation && history.tableName == "Favorite"){
                                        val favorite =  gson.fromJson(table.toString(), Favorite::class.java)

                                        deleteFavoriteOnServer(favorite.idSerial)
                                        delete("FavoriteMessage", "idSerial={idSerial}", "idSerial" to favorite.idSerial)
                                    }
                                    // The row is removed by history.tableId from the table the
                                    // change record names.
                                    if (history.tableName in syncedTables) {
                                        delete(history.tableName, "_id={id}", "id" to history.tableId)
                                    }
                                }

                                // Runs after each entry and removes every sync=0 change record,
                                // including any just copied from the server with that flag.
                                delete("HistoryChanges", "sync=0")
                            }

                            // progress is only touched on the UI thread. For example, with
                            // percent_step 12.5, the third batch sets progress to 37 because toInt
                            // truncates 37.5.
                            uiThread {
                                progress += percentStep
                                dialog.updateProgress(progress.toInt())
                            }
                        }
                        else{
                            // This branch is reached once the chain's hash is empty, and clears
                            // the unsynced change records one last time before closing the
                            // session.
                            delete("HistoryChanges", "sync=0")

                            // Closes the server session; only a 200 reply marks the transaction
                            // for commit.
                            if (khttp.post(AppSettings.siteUrl + "/sync/end_sync",
                                            headers = mapOf("authorization" to "Bearer " + AppSettings.shHash),
                                            json = JSONObject("{\"session\" : \"$session\"} ".trimIndent())).statusCode == 200) {
                                setTransactionSuccessful()
                            }
                            // Set whatever end_sync returned, so success runs even when the
                            // transaction is about to be rolled back.
                            endOk = true
                            return@use
                        }
                    }
                } finally {
                    // Commits if setTransactionSuccessful ran and rolls back otherwise; this runs
                    // on every path, exceptions included.
                    endTransaction()
                    // The dialog closes on every path, and success runs only when endOk was set.
                    uiThread {
                        dialog.dismissDialog()
                        if (endOk) {
                            success.invoke()
                        }
                    }
                }
            }
        }
    }

    /**
     * ProcessPhoenix starts the chosen activity in a new process and ends the current one.
     */
    private fun restartApp(context: Context) {
        // The TV screen is the entry point for test builds and for interfaceMode 1; every other
        // case starts MainActivity.
        val intent = if (AppSettings.isTestBuild || AppSettings.interfaceMode == 1) {
            Intent(context, TvActivity::class.java)
        } else {
            Intent(context, MainActivity::class.java)
        }
        ProcessPhoenix.triggerRebirth(context, intent)
    }

    // Counts an attempt; the counter is reset once the time window has passed.
    fun checkAndCountAttempt() = with(AppSettings) {
        // A start time of 0 means nothing has set it yet, so every call is counted and allowed
        // with no limit.
        if (interstitialShownMs == 0L) {
            interstitialCount++
            return@with true
        }
        // The current time in epoch milliseconds, compared with the stored window start.
        val currentTime = Calendar.getInstance().time
        // The window lasts interstitialWindowMinutes, e.g. 5 minutes give 300000 ms. interstitialShownMs is only
        // read here, so the window start stays fixed until something else moves it.
        return@with if (currentTime.time - interstitialShownMs >= interstitialWindowMinutes * 60000) {
            // Once the window has passed, this attempt becomes the first of the new window.
            interstitialCount = 1
            true
        } else if (interstitialCount < interstitialLimit) {
            // Inside the window the count rises until it reaches interstitialLimit; with a limit
            // of 3 and a count of 2 this call makes 3 and returns true, and the next call returns
            // false.
            interstitialCount++
            true
        } else {
            false
        }
    }

    /**
     * Reads the whole asset into memory as text; a missing file makes assets.open throw an
     * IOException.
     */
    fun readAssetText(context: Context, fileName: String): String {
        val assets = context.assets
        val stream = assets.open(fileName)
        // use closes the reader, and with it the stream, even if reading throws.
        val text = stream.bufferedReader().use { it.readText() }
        stream.close()
        return text
    }

    // The app's folder on external storage, where the backups (DataBackup_*.zip) are kept.
    val backupDirectory: String
        get() = "${Environment.getExternalStorageDirectory().absolutePath}/Season2Hit"

    /**
     * Returns empty names, a count of 0 and an empty array when the folder is missing or holds no
     * matching backups.
     */
    fun getBackupInfo(): DirectoryDataInfo {
        val saveDir = backupDirectory
        val dir = File(saveDir)
        var listFiles = emptyArray<File>()
        var firstFileName = ""
        var fileCount = 0
        var lastFileName = ""
        if (dir.exists()) {
            // Keeps names that start with DataBackup_ and end with zip; listFiles returns null
            // when the path is not a readable directory, and the !! then throws.
            listFiles = dir.listFiles { _, name -> name.endsWith("zip") && name.startsWith("DataBackup_") }!!
            if (listFiles.size > 1) {
                // After sorting with FileNameComparator, the first and last entries give the
                // reported first and last names.
                listFiles.sortWith(FileNameComparator())
            }
            if (listFiles.isNotEmpty()) {
                firstFileName = listFiles.first().name
                lastFileName = listFiles.last().name
                fileCount = listFiles.size
            }
        }
        return DirectoryDataInfo(firstFileName, lastFileName, fileCount, listFiles)
    }

    /**
     * Runs SerialLoadTask on a background thread and passes it the async context, so it can post
     * results back to the UI thread.
     */
    fun loadSerialData(
        idSerial: String,
        urlSerial: String,
        context: Context,
        progressDialog: LoadingDialog,
        function: (Boolean, Int, Boolean, Int, String, String, String) -> Unit
    ) {
        doAsync {
            SerialLoadTask(
                context,
                idSerial,
                urlSerial,
                progressDialog,
                function
            ).loadSerial(this)
        }
    }

    /**
     * Runs synchronously on the caller's thread and returns the Future that
     * UpdateCheckAction.checkUpdate creates.
     */
    fun loadSourceAsync(
        context: Context,
        pref: SharedPreferences,
        progressDialog: LoadingDialog? = null,
        isFirstStart: Boolean = true,
        updateUI: (String) -> Unit = {}
    ): Future<Unit> {
        return UpdateCheckAction(context, updateUI, pref, progressDialog, isFirstStart).checkUpdate()
    }

    fun restoreFromAccount(
        ctx: Context,
        callFrom: Int = 1,
        progressDialog: NumberProgressDialog? = null,
        function: () -> Unit = {}
    ) {
        // restoreHistory shows the dialog itself and runs its own background work.
        restoreHistory(
            ctx,
            callFrom,
            progressDialog,
            function
        )
    }

    fun checkAccountSync(
        ctx: Context,
        progressDialog: NumberProgressDialog? = null,
        function: () -> Unit = {}
    ) {
        // The task object is invoked as a function with the async context, so all its work starts
        // on the background thread.
        doAsync {
            SyncCheckTask(
                ctx,
                progressDialog,
                function
            )(this)
        }
    }

    /**
     * The Future is returned so the caller can wait for or cancel the update check.
     */
    fun checkForUpdate(context: Context, progressDialog: LoadingDialog?): Future<Unit> {
        return doAsync {
            UpdateCheckTask(
                progressDialog,
                context
            )(this)
        }
    }

    /**
     * Yes restarts the process at once, and Later runs the caller's function; the dialog stays
     * cancelable, so Back closes it and runs neither.
     */
    fun showRestartDialog(context: Context, negativeButtonFun: () -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(context.getString(R.string.text_restart_app))
            .setMessage(context.getString(R.string.text_restart_warn))
            .setPositiveButton(R.string.yes) { _, _ -> restartApp(context) }
            .setNegativeButton(R.string.text_later) { _, _ -> negativeButtonFun() }
            .show()
    }

    fun syncWithAccount(
        ctx: Context,
        progressDialog: NumberProgressDialog? = null,
        function: () -> Unit = {}
    ) {
        doAsync {
            SyncLauncher(
                ctx,
                progressDialog,
                function
            )(this)
        }
    }

    /**
     * iconRes of -1 means no icon. OK always runs positiveFunction.
     */
    fun showConfirmDialog(
        context: Context,
        title: Int,
        message: Spanned? = null,
        positiveFunction: () -> Unit = {},
        negativeFunction: () -> Unit = {},
        showCancel: Boolean = false,
        iconRes: Int = -1
    ) {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        if (message != null) {
            builder.setMessage(message)
        }
        if (iconRes != -1)
            builder.setIcon(iconRes)
        builder.setCancelable(true)
            .setPositiveButton(R.string.ok) { _, _ -> positiveFunction() }
        // With showCancel, the No button and cancelling by Back or an outside tap both run
        // negativeFunction; without it, cancelling runs nothing.
        if (showCancel) {
            builder.setNegativeButton(R.string.no) { _, _ -> negativeFunction() }
            builder.setOnCancelListener { negativeFunction() }
        }
        builder.show()
    }

    /**
     * Class.forName also loads and initializes the class; only ClassNotFoundException is caught,
     * so other errors raised while loading propagate.
     */
    fun classExists(className: String): Boolean {
        return try {
            Class.forName(className)
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Checks only that an active network exists, not that it is connected.
     */
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo != null
    }

    /**
     * The context must be an AppCompatActivity or the cast throws ClassCastException; the result
     * arrives in that activity's permission callback under request code 7.
     */
    fun requestForegroundPermission(context: Context) = ActivityCompat.requestPermissions(
        context as AppCompatActivity, arrayOf(Manifest.permission.FOREGROUND_SERVICE),
        7
    )

    /**
     * Uses the same request code 7 as the foreground request, so the result handler cannot tell
     * the two apart by code alone.
     */
    fun requestStoragePermissions(context: Context) = ActivityCompat.requestPermissions(
        context as AppCompatActivity, arrayOf(
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ), 7
    )

    fun tintSwitch(compat: SwitchCompat) = with(compat) {
        val orange = ContextCompat.getColor(context, R.color.colorOrange)
        // Alpha 77 out of 255 makes the checked track about 30 percent opaque orange.
        val trackAlphaColor = Color.argb(
            77, Color.red(orange), Color.green(orange),
            Color.blue(orange)
        )
        // ColorStateList takes the first matching state set, so checked must come first; the empty
        // set matches every other state.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        )
        // Opaque white is used for the unchecked thumb.
        val thumbColor = intArrayOf(orange, Color.WHITE)
        // The unchecked track is plain gray.
        val trackColor = intArrayOf(trackAlphaColor, Color.GRAY)
        DrawableCompat.setTintList(
            thumbDrawable,
            ColorStateList(states, thumbColor)
        )
        DrawableCompat.setTintList(trackDrawable, ColorStateList(states, trackColor))
    }

    /**
     * Codes 0, 1 and 2 pick the message; any other code returns without showing a toast.
     */
    fun showResultToast(result: Int, ctx: Context) {
        val message = when (result) {
            0 -> ctx.getString(R.string.success)
            1 -> ctx.getString(R.string.error)
            2 -> ctx.getString(R.string.reserve_copy_not_found)
            else -> return
        }
        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
    }

    fun restorePlayerSession(context: Context, progressDialog: LoadingDialog) {
        // PlayerStartTask.restoreSession gets the async context, so it can switch to the UI thread
        // to dismiss the dialog or open the player.
        doAsync {
            PlayerStartTask(
                context,
                progressDialog
            ).restoreSession(this)
        }
    }

    // Valid only for a non-blank body with status 200 that contains the expected text, if given.
    fun isUrlValid(url: String, allowProxy: Boolean = false, textShouldContain: String = ""): Boolean =
        try {
            // Gives up after 5 seconds and follows redirects only when allowProxy is set; without
            // it a redirect reply has a 3xx status and fails the 200 check.
            val response = khttp.get(url = url, timeout = 5.0, allowRedirects = allowProxy)
            response.text.trim().isNotEmpty() && (if (textShouldContain.isNotEmpty())
                response.text.contains(
                    textShouldContain
                ) else true) && response.statusCode == 200
        } catch (e: Exception) {
            // Timeouts, network failures and any other exception all count as invalid.
            false
        }

    fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (dp.toFloat() * density + 0.5f).toInt()
    }

    /**
     * API 24 and later need a mode flag; FROM_HTML_MODE_LEGACY keeps the older single-argument
     * parsing behaviour.
     */
    fun fromHtmlText(html: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(html)
    }

    /**
     * The default arguments read AppSettings at call time. The prefix is used only when swipe is
     * true and swiping is disabled; every other case uses plain http.
     */
    fun buildUrl(
        server: String = AppSettings.currentServer,
        path: String,
        pref: String = "",
        swipe: Boolean = AppSettings.isSearchOpen
    ): String = with(AppSettings) {
        // Plain http only for local network servers.
        val prefix = if (!noAnime) {
            "https://"
        } else {
            // Plain http is chosen only when noAnime is set and variationServer contains 192.168.
            if (variationServer.contains("192.168")) "http://" else "https://"
        }
        if (pref.isNotEmpty()) {
            if (swipe && !isSwipeEnabled) {
                "$prefix$server/$path"
            } else {
                "http://$pref.$server/$path.jpg"
            }
        } else {
            if (swipe && !isSwipeEnabled) {
                "$prefix$server/$path"
            } else {
                "http://$server/$path"
            }
        }
    }

    /**
     * Shows the antiPirate label only when both views are hidden and the load data is either not
     * ready or empty; it never hides the label again.
     */
    fun showAdPlaceholder(adViewContainer: FrameLayout, antiPirate: TextView) = with(adViewContainer) {
        if (visibility == View.GONE && antiPirate.visibility == View.GONE
            && (!AppSettings.isLoadReady() || AppSettings.loadData.isEmpty())
        ) {
            antiPirate.visibility = View.VISIBLE
        }
    }

    /**
     * Same rule as showAdPlaceholder, applied to an AdView instead of its container.
     */
    fun showAdViewPlaceholder(adView: AdView, antiPirate: TextView) = with(adView) {
        if (visibility == View.GONE && antiPirate.visibility == View.GONE
            && (!AppSettings.isLoadReady() || AppSettings.loadData.isEmpty())
        ) {
            antiPirate.visibility = View.VISIBLE
        }
    }

    /**
     * True only when all three storage-group permissions and coarse location are granted, matching
     * the set requestStoragePermissions asks for.
     */
    fun hasLocationPermission(context: Context): Boolean {
        return hasStoragePermissions(context) &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun hasForegroundPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.FOREGROUND_SERVICE) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * GET_ACCOUNTS is part of this check, so a missing accounts grant reports storage as
     * unavailable.
     */
    fun hasStoragePermissions(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * The id is appended as it is, without URL encoding.
     */
    fun buildDriveDownloadUrl(id: String): String {
        return "https://drive.google.com/uc?export=download&confirm=no_antivirus&id=$id"
    }

    /**
     * OrderFetchTask runs in the background, and the returned Future lets the caller wait for it.
     */
    fun fetchHdServers(ctx: Context, pref: SharedPreferences): Future<Unit> {
        return doAsync { OrderFetchTask(ctx)(this) }
    }

    fun getSourceNames(
        position: Int,
        isSeasonTitle: Boolean,
        showName: Boolean
    ): Array<String?> {
        // len stays 1 when showName is false, giving a one-slot array that holds only the name at
        // position.
        var len = 1
        var arrIdx = position
        var i = 0
        // With showName, the array holds one name per entry from position to the end. For example,
        // 5 episode names and position 2 give 3 entries. hdUrls must be at least as long as
        // sdUrls.
        var nameList: Array<String?> = if (showName) {
            len = SeasonState.sdUrls.size - position
            val names = arrayOfNulls<String>(len)
            arrIdx = position
            while (arrIdx < SeasonState.sdUrls.size) {
                // For season titles a non-empty HD entry is preferred, and the SD entry is the
                // fallback.
                names[i] = if (isSeasonTitle && !TextUtils.isEmpty(SeasonState.hdUrls[arrIdx])) {
                    SeasonState.hdUrls[arrIdx]
                } else {
                    SeasonState.sdUrls[arrIdx]
                }
                arrIdx++; i++
            }
            names
        } else {
            arrayOfNulls(len)
        }
        // Slot 0 always holds the name at position, so position must be below sdUrls.size,
        // or there is no slot 0 to write.
        nameList[0] = if (isSeasonTitle && !TextUtils.isEmpty(SeasonState.hdUrls[position])) {
            // With showName this writes the same value the loop already placed in slot 0; without
            // showName it is the only entry.
            SeasonState.hdUrls[position]
        } else {
            SeasonState.sdUrls[position]
        }
        return nameList
    }

    fun replaceAccountWithLocalData(
        ctx: Context,
        progressDialog: NumberProgressDialog?,
        callback: () -> Unit = {}
    ) {
        // The dialog is shown before the clearing action starts; a null dialog skips it.
        progressDialog?.showDialog()
        ClearServerTablesAction(ctx, progressDialog, callback).runClearServerTables()
    }

    fun replaceLocalWithAccountData(
        ctx: Context,
        progressDialog: NumberProgressDialog?,
        callback: () -> Unit
    ) {
        progressDialog?.showDialog()
        // Same order as replaceAccountWithLocalData, but ClearTablesAction clears local tables
        // instead of server ones.
        ClearTablesAction(ctx, progressDialog, callback).runClearTables()
    }

    /**
     * Being a data class with an Array field, equals and hashCode compare files by array identity,
     * not by contents.
     */
    data class DirectoryDataInfo(
        val firstFileName: String, val lastFileName: String,
        val countFiles: Int, val files: Array<File>
    )

    // Background of the settings screen for the theme: white with theme 0, black with the others
    val colorBackground: Int
        get() = if (AppSettings.themeIndex == 0) Color.WHITE else Color.BLACK
}
