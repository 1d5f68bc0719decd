/*
 * Moves a user's data from the legacy sh1.db into the database reached through context.database.
 * DataRestorer first decrypts the backup into sh1.db on the calling thread, so its toasts appear
 * before any background work. A doAsync task then reads the favorite, history and mark rows into
 * in-memory lists and empties those legacy tables. It then clears Favorite, History, Mark and
 * FavoriteMessage and inserts the collected rows. The progress dialog is dismissed at once when
 * restore fails, or on the UI thread after the inserts.
 */
package com.obvenia.xakerd.season2hit.sync

import android.content.Context
import android.text.TextUtils
import com.obvenia.xakerd.season2hit.Favorite
import com.obvenia.xakerd.season2hit.History
import com.obvenia.xakerd.season2hit.Mark
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.runOnUiThread

/**
 * Imports the data of the legacy app (its restored sh1.db) into sh2.db.
 */
object DatabaseMigrator {
    /**
     * Call from a thread that can show UI, since this method shows a dialog and restore shows
     * toasts before anything runs in the background.
     */
    fun migrate(context: Context) {
        val progressDialog = context.indeterminateProgressDialog("Подождите немного", "Восстановление данных")
        progressDialog.setProgressStyle(R.style.OrangeProgress)
        progressDialog.show()

        val dataRestorer = DataRestorer(context)
        // The three lists are filled in the first use block and read in the second, and both
        // blocks run one after the other inside the same doAsync task.
        val favorites: MutableList<Favorite> = mutableListOf()
        val histories: MutableList<History> = mutableListOf()
        val marks: MutableList<Mark> = mutableListOf()

        // Migration goes on only when the decrypted backup was written; otherwise nothing in
        // either database changes.
        if (dataRestorer.restore()) {
            context.doAsync {
                // Read everything from the restored database, then empty its tables
                context.databaseHelper.use {
                    // Favorites are read in their stored number order, and idSerial, stored as
                    // text, is parsed to Int.
                    select("favorite").orderBy("number").exec {
                        if (moveToFirst()) {
                            do {
                                val id = getInt(getColumnIndex("_id"))
                                val idSerial = getString(getColumnIndex("idSerial")).toInt()
                                val name = getString(getColumnIndex("name"))
                                val url = getString(getColumnIndex("urlSerial"))
                                val translate = getString(getColumnIndex("translate"))
                                val number = getInt(getColumnIndex("number"))
                                val favorite = Favorite(id, idSerial, name, translate, url, number)
                                favorites.add(favorite)
                            } while (moveToNext())
                        }
                    }

                    // delete with no condition empties the whole legacy table once its rows are
                    // held in the list.
                    delete("favorite")

                    select("history").orderBy("_id").exec {
                        if (moveToFirst()) {
                            do {
                                // Only name gets a fallback to an empty string when the column is
                                // null.
                                val name = getString(getColumnIndex("name")) ?: ""
                                val id = getInt(getColumnIndex("_id"))
                                val idSerial = getString(getColumnIndex("idSerial")).toInt()
                                val translate = getString(getColumnIndex("translate"))
                                val url = getString(getColumnIndex("urlSerial"))
                                val message = getString(getColumnIndex("last"))
                                val history = History(id, idSerial, name, translate, url, message)
                                histories.add(history)
                            } while (moveToNext())
                        }
                    }

                    delete("history")

                    select("mark").orderBy("_id").exec {
                        if (moveToFirst()) {
                            do {
                                // lastDuration is read as text and converted below, where null or
                                // "" gives 0L and "95000" gives 95000L.
                                val timeMark = getString(getColumnIndex("lastDuration"))
                                val name = getString(getColumnIndex("name"))
                                // Episode number is taken from names like "12 Серия"
                                val number = if (name.isNotEmpty()) {
                                    // find takes the first match, so "3 Серия 4 Серия" gives 3,
                                    // while a name such as "Special" has no match and gives 0.
                                    val match = Regex("(\\d+) Серия").find(name)
                                    if (match != null) {
                                        match.groupValues[1].toInt()
                                    } else {
                                        0
                                    }
                                } else {
                                    0
                                }
                                val id = getInt(getColumnIndex("_id"))
                                val idSerial = getString(getColumnIndex("idSerial")).toInt()
                                val translate = getString(getColumnIndex("translate"))
                                val mark = Mark(
                                    id, idSerial, name, translate,
                                    (if (TextUtils.isEmpty(timeMark)) 0L else timeMark.toLong()), number, 0
                                )
                                marks.add(mark)
                            } while (moveToNext())
                        }
                    }

                    delete("mark")
                }

                // Replace the contents of the app database with the restored rows
                context.database.use {
                    // FavoriteMessage is cleared too, because a fresh message row is inserted for
                    // each favorite below.
                    delete("Favorite")
                    delete("History")
                    delete("Mark")
                    delete("FavoriteMessage")
                    // Sorting by the legacy number is skipped for zero or one favorites.
                    if (favorites.size > 1) {
                        favorites.sortWith(compareBy { it.number })
                    }
                    // Numbers are rewritten as a 1-based sequence in sorted order, so legacy
                    // numbers 3, 7, 7 become 1, 2, 3.
                    var i = 0
                    for (favorite in favorites) {
                        i++
                        insert(
                            "Favorite",
                            "idSerial" to favorite.idSerial,
                            "name" to favorite.name,
                            "url" to favorite.url,
                            "number" to i
                        )
                        // Each favorite gets a FavoriteMessage row keyed by its idSerial, with
                        // empty message and oldMessage.
                        insert(
                            "FavoriteMessage",
                            "idSerial" to favorite.idSerial,
                            "message" to "",
                            "oldMessage" to ""
                        )
                    }
                    // History and Mark rows keep their legacy _id order, but the legacy _id itself
                    // is not copied into the new rows.
                    for (history in histories) {
                        insert(
                            "History",
                            "idSerial" to history.idSerial,
                            "name" to history.name,
                            "translate" to history.translate,
                            "url" to history.url,
                            "message" to history.message
                        )
                    }
                    for (mark in marks) {
                        insert("Mark", "idSerial" to mark.idSerial, "name" to mark.name, "translate" to mark.translate, "lastDuration" to mark.lastDuration, "number" to mark.number)
                    }
                }

                // This runs after all inserts: the stored site_cookie preference is removed, the
                // dialog is closed and AppSettings.isRestartNeeded is set.
                context.runOnUiThread {
                    context.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().remove("site_cookie").apply()
                    progressDialog.dismiss()
                    AppSettings.isRestartNeeded = true
                }
            }
        } else {
            // restore has already shown its own toast for the missing backup or the error.
            progressDialog.dismiss()
        }
    }
}
