package com.obvenia.xakerd.season2hit.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.Favorite
import com.obvenia.xakerd.season2hit.FavoriteMovie
import com.obvenia.xakerd.season2hit.History
import com.obvenia.xakerd.season2hit.HistoryChanges
import com.obvenia.xakerd.season2hit.HistoryMovie
import com.obvenia.xakerd.season2hit.Mark
import com.obvenia.xakerd.season2hit.MarkMovie
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.SeeLater
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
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
 * supply threading and UI context.
 */
object AppHelper {

    /**
     * Only these names may be used as table names in the delete branch. The table name comes from
     * the server and goes straight into the statement, so anything else is never deleted.
     */
    private val syncedTables = setOf("MarkMovie", "Mark", "History", "Favorite",
            "FavoriteMovie", "HistoryMovie", "SeeLater")

    /**
     * autoPlay is treated as true only when it equals 1. A null url opens no player and shows a
     * warning instead.
     */
    fun openPlayer(context: Context, loadingDialog: LoadingDialog, id: Int, autoPlay: Int, position: Long,
                   name: String, translate: String, url: String?) {

        // No work runs on the background thread. Both branches go straight back to the UI thread,
        // because dismissing the dialog and starting an activity need it.
        doAsync {

            if (url != null) {
                uiThread {
                    loadingDialog.dismiss()
                    context.startActivity(
                            PlayerActivity.newIntent(context, id, autoPlay == 1, position, name, translate, url!!)
                    )
                }
            } else {
                uiThread {
                    loadingDialog.dismiss()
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
     * Must be called on the UI thread, since the dialog is shown before the background work
     * starts. All restored rows are written in one transaction, which is committed only when
     * end_sync answers 200. success runs on the UI thread and only when endOk was set.
     */
    fun syncHistoty(context: Context, action: Int, success: () -> Unit = {}) {

        // Written on the background thread and read later inside uiThread in the finally block. It
        // stays false on every early return except the two set below.
        var endOk = false
        // Dismissed in the finally block on every exit path, including exceptions, so it is never
        // left on screen.
        val dialog = NumberProgressDialog(context)
        dialog.show()

        doAsync {

            context.database.use {

                try {
                    // Every return@use and every exception still reaches endTransaction in
                    // finally. Without setTransactionSuccessful, all inserts, updates and deletes
                    // below are rolled back.
                    beginTransaction()
                    val mGson = Gson()

                    // hash of the last change already synced with the server
                    val hash = select("HistoryChanges").whereArgs("sync=1").orderBy("_id")
                            .exec { parseList(classParser<HistoryChanges>()) }.firstOrNull()?.hash ?: ""

                    // Becomes true if at least one HistoryChanges row has sync=0. With no local
                    // unsynced change, the server is never contacted and success is not invoked.
                    var check = false
                    select("HistoryChanges").whereArgs("sync=0").exec {
                        parseList(object: MapRowParser<Boolean> {
                            override fun parseRow(columns: Map<String, Any?>): Boolean {

                                check = true

                                return true
                            }
                        })
                    }

                    if(!check){
                        return@use
                    }

                    // hash comes from the sync=1 row with the lowest _id, because orderBy sorts
                    // ascending. An empty string is sent when no such row exists. action is
                    // inserted into the JSON as a bare number.
                    val response = khttp.post(AppSettings.siteUrl + "/sync/begin_sync",
                            headers = mapOf("authorization" to "Bearer " + AppSettings.siteToken),
                            json = JSONObject("{\"hash\" : \"$hash\", \"action\" : $action} ".trimIndent()))

                    // A non-200 status or a missing "session" key both give an empty session,
                    // which ends the sync below.
                    val session = if(response.statusCode == 200 && response.jsonObject.has("session")) {
                        response.jsonObject.getString("session")
                    }
                    else{
                        ""
                    }

                    // getString throws when "result" is absent. The finally block then rolls back
                    // and dismisses the dialog, and success is not called.
                    val isLast = response.jsonObject.getString("result") == "last"

                    var cnt = 0.0
                    var count = 0.0

                    // Without a session nothing is restored. The server answering "last" still
                    // counts as a finished sync, so success runs even though no rows changed.
                    if(session.isEmpty()){
                        if(isLast){
                            endOk = true
                        }
                        return@use
                    }

                    // An empty hash skips the restore loop and goes straight to end_sync.
                    var hashFromServer = if(response.jsonObject.has("hash")) {
                        response.jsonObject.getString("hash")
                    }
                    else{
                        ""
                    }

                    // Each pass restores one batch. The chain follows next_hash until the server
                    // returns an empty one, and the else branch then closes the session and leaves
                    // the loop.
                    while (true) {

                        // Only the end_sync branch leaves the loop normally, so the server must
                        // eventually send an empty next_hash.
                        if(hashFromServer.isNotEmpty()){

                            val message = khttp.post(AppSettings.siteUrl + "/sync/restore_table",
                                    headers = mapOf("authorization" to "Bearer " + AppSettings.siteToken),
                                    json = JSONObject("{\"session\" : \"$session\", \"hash\" : \"$hashFromServer\"}".trimIndent()))

                            if (message.statusCode != 200) {
                                throw IllegalArgumentException("Error in Restore")
                            }

                            hashFromServer = message.jsonObject.getString("next_hash")
                            val tables = message.jsonObject.getJSONArray("tables")

                            // percent_step is read from the first batch only. If it is 0.0 it is
                            // read again on the next batch.
                            if(cnt == 0.0){
                                cnt = message.jsonObject.getDouble("percent_step")
                            }

                            // The server's change record is copied as is, including its _id and
                            // sync value. That can clash with an existing HistoryChanges _id.
                            for(t in 0 until tables.length()){

                                val table = tables.getJSONObject(t).getJSONObject("table")
                                val history = mGson.fromJson(tables.getJSONObject(t).getJSONObject("history").toString(), HistoryChanges::class.java)

                                insert(
                                        "HistoryChanges",
                                        "_id"       to history._id,
                                        "sync"      to history.sync,
                                        "action"    to history.action,
                                        "hash"      to history.hash,
                                        "tableId"   to history.tableId,
                                        "tableName" to history.tableName
                                )

                                // Actions 0 and 1 upsert the row. Any other action deletes it.
                                if(history.action == 0 || history.action == 1) {

                                    when (history.tableName) {
                                        "MarkMovie" -> {

                                            val mark = mGson.fromJson(table.toString(), MarkMovie::class.java)

                                            // An empty table object writes no row, but the
                                            // HistoryChanges record above is still kept.
                                            if (table.length() > 0) {
                                                // Existence is checked by the payload's _id, but the
                                                // update below matches on history.tableId. The two
                                                // must agree for the update to hit the row that was
                                                // found.
                                                if (select("MarkMovie").whereArgs("_id={id}", "id" to mark._id)
                                                                .exec { parseOpt(classParser<MarkMovie>()) } == null) {

                                                    insert(
                                                            "MarkMovie",
                                                            "_id" to mark._id,
                                                            "idMovie" to mark.idMovie,
                                                            "translateId" to mark.translateId,
                                                            "lastDuration" to mark.lastDuration,
                                                            "qualty" to mark.quality
                                                    )
                                                } else {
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
                                                    mGson.fromJson(table.toString(), Mark::class.java)

                                            if (table.length() > 0) {
                                                if (select("Mark").whereArgs("_id={id}", "id" to mark._id)
                                                                .exec { parseOpt(classParser<Mark>()) } == null) {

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
                                                    // endBool is not in this update, so an existing Mark
                                                    // keeps its local endBool value.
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
                                                    mGson.fromJson(table.toString(), History::class.java)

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

                                            val favorite =
                                                    mGson.fromJson(table.toString(), Favorite::class.java)

                                            if (table.length() > 0) {
                                                if (select("Favorite").whereArgs("_id={id}", "id" to favorite._id)
                                                                .exec { parseOpt(classParser<Favorite>()) } == null) {

                                                    insert(
                                                            "Favorite",
                                                            "_id" to favorite._id,
                                                            "idSerial" to favorite.idSerial,
                                                            "name" to favorite.name,
                                                            "number" to favorite.number,
                                                            "translate" to favorite.translate,
                                                            "url" to favorite.url
                                                    )

                                                    // Only a newly inserted Favorite gets a
                                                    // FavoriteMessage row marked "new". The update path
                                                    // leaves FavoriteMessage untouched.
                                                    insert(
                                                            "FavoriteMessage",
                                                            "idSerial" to favorite.idSerial,
                                                            "message" to "",
                                                            "oldMessage" to "new"
                                                    )

                                                    // FavoriteSync is changed in memory and not through
                                                    // the transaction, so a rollback does not undo this
                                                    // add.
                                                    if (AppSettings.isAutoElevation) {
                                                        FavoriteSync.add(favorite.idSerial)
                                                    }

                                                } else {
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

                                            val favMov = mGson.fromJson(table.toString(), FavoriteMovie::class.java)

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

                                            val histMov = mGson.fromJson(table.toString(), HistoryMovie::class.java)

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

                                            val later = mGson.fromJson(table.toString(), SeeLater::class.java)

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
                                    // The payload must still carry idSerial here, since it is the
                                    // only key for FavoriteMessage and FavoriteSync. As above, the
                                    // FavoriteSync removal survives a rollback.
                                    if(AppSettings.isAutoElevation && history.tableName == "Favorite"){
                                        val favorite =  mGson.fromJson(table.toString(), Favorite::class.java)

                                        FavoriteSync.remove(favorite.idSerial)
                                        delete("FavoriteMessage", "idSerial={idSerial}", "idSerial" to favorite.idSerial)
                                    }
                                    // The row is removed by history.tableId and only for
                                    // whitelisted table names. Other names are ignored without
                                    // error.
                                    if (history.tableName in syncedTables) {
                                        delete(history.tableName, "_id={id}", "id" to history.tableId)
                                    }
                                }

                                // This runs after every entry, so only HistoryChanges rows with
                                // sync other than 0 survive. An entry the server sent with sync 0
                                // is removed right after its insert.
                                delete("HistoryChanges", "sync=0")
                            }

                            // count is only touched on the UI thread. For example, with
                            // percent_step 12.5, the third batch sets progress to 37 because toInt
                            // truncates 37.5.
                            uiThread {
                                count += cnt
                                dialog.progress = count.toInt()
                            }
                        }
                        else{
                            // Also clears local unsynced changes when no batch came at all.
                            delete("HistoryChanges", "sync=0")

                            // The commit depends only on this status. Any other status rolls back
                            // every restored row.
                            if (khttp.post(AppSettings.siteUrl + "/sync/end_sync",
                                            headers = mapOf("authorization" to "Bearer " + AppSettings.siteToken),
                                            json = JSONObject("{\"session\" : \"$session\"} ".trimIndent())).statusCode == 200) {
                                setTransactionSuccessful()
                            }
                            // Set whether or not end_sync returned 200, so success is invoked in
                            // both cases.
                            endOk = true
                            return@use
                        }
                    }
                } finally {
                    // Commits only if setTransactionSuccessful was reached. Otherwise everything
                    // written since beginTransaction is discarded.
                    endTransaction()
                    uiThread {
                        dialog.dismiss()
                        if (endOk) {
                            success.invoke()
                        }
                    }
                }
            }
        }
    }
}
