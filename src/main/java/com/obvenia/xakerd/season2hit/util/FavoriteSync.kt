/*
 * Keeps the local Favorite and FavoriteMessage tables in step with the "wantToSee" list that the
 * site's jsonMark.php returns, and builds the favourites list shown to the user. Adding or
 * removing a favourite writes both tables and, when autoElevation is on, also marks or unmarks it
 * on the server. The list builders first compare the two tables with isFavoritesInSync and rebuild
 * FavoriteMessage through resetFavoriteMessages when they differ, then copy each server message
 * into its row. startWatchService runs a loop that polls the same endpoint every ten minutes and
 * posts a notification when a stored message changes.
 */
package com.obvenia.xakerd.season2hit.util

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.obvenia.xakerd.season2hit.Favorite
import com.obvenia.xakerd.season2hit.FavoriteMessage
import com.obvenia.xakerd.season2hit.MainActivity
import com.obvenia.xakerd.season2hit.Mark
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.FavoriteInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.tv.TvActivity
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.json.JSONObject
import sm.euzee.github.com.servicemanager.ServiceManager

/**
 * Public entry point to the private notification builder at the end of the file; it posts the same
 * fixed-id notification each time.
 */
fun notifyNewEpisodes(ctx: Context) = showNewEpisodeNotification(ctx)

// The channel of the watch service's notifications; ServiceNotification creates it.
const val WATCH_CHANNEL_ID = "SeasonHitForegroundServiceChannel"

/**
 * The default name joins the season label prefix with the 1-based season number, e.g. indexSeason
 * 2 gives "<prefix> 3 Сезон". idSerial must parse as an Int, or toInt throws NumberFormatException
 * before anything is written. The result is the cookie from fetchSiteCookie when autoElevation is
 * on, otherwise an empty string.
 */
fun addFavorite(ctx: Context, idSerial: String, nameFilm: String = SeasonState.getSeasonLabelPrefix() + " " + (SeasonState.indexSeason + 1) + " Сезон", url: String = SeasonState.seasonUrl): String =
    ctx.database.use {
        // insert returns the new row id, and the update stores it as "number", so favourites
        // ordered by number follow the order they were added.
        update("Favorite", "number" to insert("Favorite", "idSerial" to idSerial.toInt(), "name" to nameFilm, "url" to url)).whereArgs("idSerial = ${idSerial.toInt()}").exec()
        // oldMessage "new" marks a first sighting: the list builders then copy the first message
        // into oldMessage instead of flagging new episodes.
        insert("FavoriteMessage", "idSerial" to idSerial.toInt(), "message" to "", "oldMessage" to "new")
    }.let { if (AppSettings.autoElevation) fetchSiteCookie(idSerial.toInt()) else "" }

/**
 * Posts wantToSee=true for the id with the current site cookie and returns the sv_ac1 cookie from
 * a 200 response; any other status, or a response without that cookie, gives an empty string.
 */
fun fetchSiteCookie(idSerial: Int, server: String = AppSettings.currentServer): String =
    khttp.post(AppHelper.buildUrl(server, "jsonMark.php"), data = mapOf("wanttosee" to "true", "id" to idSerial), cookies = mapOf("sv_ac1" to AppSettings.siteCookie))
        .takeIf { it.statusCode == 200 }?.cookies?.get("sv_ac1")
        .orEmpty()

/**
 * Treats the tables as in sync when their idSerial sums match, e.g. Favorite ids 10 and 20 against
 * FavoriteMessage ids 10 and 20 give 30 == 30; if the row for 20 is missing, 30 != 10 and callers
 * rebuild FavoriteMessage.
 */
fun isFavoritesInSync(ctx: Context): Boolean {
    var favSum = 0f
    var msgSum = 0f
    ctx.database.use {
        select("Favorite").column("sum(idSerial) as Sum").exec {
            moveToFirst()
            favSum = getFloat(getColumnIndex("Sum"))
        }
        select("FavoriteMessage").column("sum(idSerial) as Sum").exec {
            moveToFirst()
            msgSum = getFloat(getColumnIndex("Sum"))
        }
    }
    return favSum == msgSum
}

/**
 * Both tables are cleared for the id so that the idSerial sums still match afterwards; the server
 * call only runs with autoElevation, and idSerial must then parse as an Int.
 */
fun removeFavorite(ctx: Context, idSerial: String) {
    ctx.database.use {
        delete("Favorite", "idSerial = $idSerial")
        delete("FavoriteMessage", "idSerial = $idSerial")
    }
    if (AppSettings.autoElevation)
        deleteFavoriteOnServer(idSerial.toInt())
}

/**
 * Asks the server to drop the mark via delId; the response is not checked.
 */
fun deleteFavoriteOnServer(idSerial: Int, server: String = AppSettings.currentServer) {
    khttp.post(AppHelper.buildUrl(server, "jsonMark.php"), data = mapOf("delId" to idSerial), cookies = mapOf("sv_ac1" to AppSettings.siteCookie))
}

/**
 * Returns favourites with new episodes at the end in number order, and the others pushed one by
 * one to the front, which reverses their order: A, B (new), C gives C, A, B.
 */
fun getNewFavoriteItems(ctx: Context): List<FavoriteInfo> =
    mutableListOf<FavoriteInfo>().also { favList ->
        ctx.database.use {
            val favorites = mutableListOf<Favorite>()
            select("Favorite").orderBy("number").exec { parseList(classParser<Favorite>()) }.forEach { favItem -> favorites.add(favItem) }
            if (AppSettings.autoElevation) {
                if (!isFavoritesInSync(ctx))
                    // The cookie returned by the rebuild is stored as site_cookie, which the watch
                    // loop reads when it starts.
                    ctx.resetFavoriteMessages().also { ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("site_cookie", it).apply() }
                val response = khttp.get(
                    AppHelper.buildUrl(path = "jsonMark.php"),
                    cookies = mapOf("sv_ac1" to AppSettings.siteCookie)
                )
                // Without a 200 status and a "data" key, no server messages are copied, and the
                // list is built from the stored rows.
                if (response.statusCode == 200 && JSONObject(response.text).has("data")) {
                    val dataJson = JSONObject(response.text).getJSONObject("data")
                    if (!dataJson.isNull("wantToSee")) {
                        val wantToSee = dataJson.getJSONArray("wantToSee")
                        val length = wantToSee.length()
                        if (length > 0) {
                            // Each entry's message goes to the FavoriteMessage row whose idSerial
                            // equals its seasonId; a seasonId with no row updates nothing.
                            for (i in 0..(length - 1)) {
                                val jsonObj = wantToSee.getJSONObject(i)
                                val query = update("FavoriteMessage", "message" to jsonObj.getString("message"))
                                val jsonId = jsonObj.getString("seasonId").toInt()
                                query.whereArgs("idSerial = $jsonId").exec()
                            }
                        }
                    }
                }
                favorites.toList().forEach { favorite ->
                    select("FavoriteMessage").whereArgs("idSerial = ${favorite.idSerial}").exec {
                        if (moveToFirst()) {
                            val newMessage = getString(getColumnIndex("message"))
                            val oldMessage = getString(getColumnIndex("oldMessage"))
                            // A first-seen row gets the current message as its baseline; the local
                            // oldMessage is still "new", so this pass never flags it.
                            if (oldMessage == "new") {
                                update("FavoriteMessage", "oldMessage" to newMessage).whereArgs("idSerial = ${favorite.idSerial}").exec()
                            }
                            // New episodes show only when the server message differs from the
                            // stored baseline. This loop never moves the baseline for an
                            // already-seen row, so the flag stays set until resetFavoriteMessages
                            // writes both fields.
                            val newEpisodes = newMessage != oldMessage && oldMessage != "new"
                            // The shown title is the name, then highlightTag, the server message
                            // and a literal "<font>".
                            val favInfo = FavoriteInfo("${favorite.name} ${AppSettings.highlightTag}${newMessage}<font>", favorite.url, newEpisodes)
                            if (newEpisodes) favList.add(favInfo)
                            else favList.add(0, favInfo)
                        }
                    }
                }
            } else
                favorites.forEach { favorite ->
                    val favInfo = FavoriteInfo(favorite.name, favorite.url, false)
                    favList.add(favInfo)
                }
        }
    }

/**
 * Same flow as getNewFavoriteItems, but it also counts unwatched episodes per seasonId and keeps
 * only favourites whose count is above zero.
 */
fun getFavoriteItemsWithCounts(ctx: Context): List<FavoriteInfo> =
    mutableListOf<FavoriteInfo>().also { favList ->
        val newCounts = hashMapOf<Int, Int>()
        ctx.database.use {
            val favorites = mutableListOf<Favorite>()
            select("Favorite").orderBy("number").exec { parseList(classParser<Favorite>()) }.forEach { favItem -> favorites.add(favItem) }
            if (AppSettings.autoElevation) {
                if (!isFavoritesInSync(ctx))
                    ctx.resetFavoriteMessages().also { ctx.getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("site_cookie", it).apply() }
                val response = khttp.get(
                    AppHelper.buildUrl(path = "jsonMark.php"),
                    cookies = mapOf("sv_ac1" to AppSettings.siteCookie)
                )
                if (response.statusCode == 200 && JSONObject(response.text).has("data")) {
                    val dataJson = JSONObject(response.text).getJSONObject("data")
                    if (!dataJson.isNull("wantToSee")) {
                        val wantToSee = dataJson.getJSONArray("wantToSee")
                        val length = wantToSee.length()
                        if (length > 0) {
                            for (i in 0..(length - 1)) {
                                val jsonObj = wantToSee.getJSONObject(i)
                                val jsonId = jsonObj.getString("seasonId").toInt()
                                update("FavoriteMessage", "message" to jsonObj.getString("message")).whereArgs("idSerial = $jsonId").exec()
                                // Picks the Mark with the highest number for this season, or null
                                // when the season has none.
                                val lastMark = select("Mark").whereArgs("""
                            idSerial=${jsonId}
                        """.trimIndent()).orderBy("number", SqlOrderDirection.DESC).exec { parseList(classParser<Mark>()) }.firstOrNull()
                                var lastNumber = lastMark?.number ?: 0
                                // When that mark has endBool 0, lastNumber drops by one so that
                                // episode is counted again; a lastNumber of 0 is never lowered.
                                if (lastMark != null && lastMark.endBool != null && lastMark.endBool == 0 && lastNumber != 0)
                                    lastNumber--
                                val lastSeries = if (jsonObj.has("lastSeries") && isNumeric(jsonObj.getString("lastSeries")))
                                    jsonObj.getString("lastSeries").toInt()
                                else
                                    if (jsonObj.has("lastSeriesNumber") && isNumeric(jsonObj.getString("lastSeriesNumber")))
                                        jsonObj.getString("lastSeriesNumber").toInt()
                                    else
                                        0
                                // Example: lastSeries 12 with a highest mark of 9 and endBool 0
                                // gives lastNumber 8 and a count of 4; a negative difference is
                                // stored as 0.
                                val newCount = lastSeries - lastNumber
                                newCounts[jsonObj.getString("seasonId").toInt()] = if (newCount > 0) newCount else 0
                            }
                        }
                    }
                }
                favorites.toList().forEach { favorite ->
                    select("FavoriteMessage").whereArgs("idSerial = ${favorite.idSerial}").exec {
                        if (moveToFirst()) {
                            val newMessage = getString(getColumnIndex("message"))
                            val oldMessage = getString(getColumnIndex("oldMessage"))
                            if (oldMessage == "new") {
                                update("FavoriteMessage", "oldMessage" to newMessage).whereArgs("idSerial = ${favorite.idSerial}").exec()
                            }
                            val newEpisodes = newMessage != oldMessage && oldMessage != "new"
                            val favInfo = FavoriteInfo("${favorite.name} ${AppSettings.highlightTag}${newMessage}<font>", favorite.url, newEpisodes, newCounts[favorite.idSerial] ?: 0)
                            // The else belongs to the inner if. Favourites with no server entry
                            // get count 0 and are left out entirely.
                            if (favInfo.count > 0)
                                if (newEpisodes) favList.add(favInfo)
                                else favList.add(0, favInfo)
                        }
                    }
                }
            } else
                favorites.forEach { favorite ->
                    val favInfo = FavoriteInfo(favorite.name, favorite.url, false)
                    favList.add(favInfo)
                }
        }
    }

/**
 * Requests a cookie for every favourite in number order and returns the last one;
 * AppSettings.siteCookie is only filled when it is still empty. It then rebuilds FavoriteMessage
 * with one blank row per favourite, and sets both fields from the server so nothing reads as new
 * right after a rebuild.
 */
fun Context.resetFavoriteMessages(): String {
    var siteCookie = ""
    database.use {
        // forEach yields a non-null Unit, so the run block only executes when takeIf returns null
        // for an empty favourites list.
        select("Favorite").orderBy("number").exec { parseList(classParser<Favorite>()) }.takeIf { it.isNotEmpty() }?.forEach {
            siteCookie = fetchSiteCookie(it.idSerial)
            if (AppSettings.siteCookie.isEmpty()) AppSettings.siteCookie = siteCookie
        } ?: run {
            siteCookie = fetchSiteCookie(8551)
            if (AppSettings.siteCookie.isEmpty()) AppSettings.siteCookie = siteCookie
        }
        delete("FavoriteMessage")
        for (favorite in select("Favorite").orderBy("number").exec { parseList(classParser<Favorite>()) }) {
            insert("FavoriteMessage", "idSerial" to favorite.idSerial, "message" to "", "oldMessage" to "")
        }
        val response = khttp.get(
            AppHelper.buildUrl(path = "jsonMark.php"),
            cookies = mapOf("sv_ac1" to AppSettings.siteCookie)
        )
        // No "data" check is made here, so a 200 response without it makes getJSONObject throw
        // JSONException to the caller.
        if (response.statusCode == 200) {
            val dataJson = JSONObject(response.text).getJSONObject("data")
            if (!dataJson.isNull("wantToSee")) {
                val wantToSee = dataJson.getJSONArray("wantToSee")
                val length = wantToSee.length()
                if (length > 0) {
                    for (i in 0..(length - 1)) {
                        val jsonObj = wantToSee.getJSONObject(i)
                        val jsonId = jsonObj.getString("seasonId").toInt()
                        update("FavoriteMessage", "message" to jsonObj.getString("message"), "oldMessage" to jsonObj.getString("message")).whereArgs("idSerial = $jsonId").exec()
                    }
                }
            }
        }
    }
    return siteCookie
}

fun isNumeric(s: String?): Boolean {
    if (s == null) return false
    return try {
        s.toDouble(); true
    } catch (e: NumberFormatException) {
        false
    }
}

/**
 * The loop runs inside the service started by ServiceManager.runService.
 */
fun startWatchService(ctx: Context) {
    ServiceManager.runService(ctx, { ctx.watchForNewEpisodes() }, true)
}

/**
 * The cookie and fallback server are read once before the loop, so later changes to those
 * preferences are not seen until the service starts again.
 */
private fun Context.watchForNewEpisodes() {
    Log.i("SeasonHitService", "Service is Work")
    val prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
    val siteCookie = prefs.getString("site_cookie", "")!!
    val variationServer = prefs.getString("variation_server", "")!!
    do {
        Log.i("SeasonHitService", "Service next check")
        // A check is skipped while the TV screen is open, the cookie is empty or there is no network, but
        // the sleep still runs.
        if (!AppSettings.isTvActivityOpen && siteCookie.isNotEmpty() && AppHelper.isNetworkAvailable(this)) {
            // The length of the last response that led to a notification; an equal length
            // suppresses another one.
            val sizeNotifyData = prefs.getInt("size_notify_data", 0)
            try {
                // If the check URL answers with text containing "API", the default server is used;
                // otherwise the stored variation server is used, with swipe enabled.
                var workServer = getString(R.string.seasonvar_check_server_url)
                val seasonvarUrlIsValid = AppHelper.isUrlValid(workServer, textShouldContain = "API")
                workServer = if (seasonvarUrlIsValid)
                    getString(R.string.default_server_url)
                else
                    variationServer
                val response = khttp.get(
                    AppHelper.buildUrl(workServer, "jsonMark.php", swipe = !seasonvarUrlIsValid),
                    cookies = mapOf("sv_ac1" to siteCookie)
                )
                if (response.statusCode == 200) {
                    val dataJson = JSONObject(response.text).getJSONObject("data")
                    if (!dataJson.isNull("wantToSee")) {
                        val wantToSee = dataJson.getJSONArray("wantToSee")
                        var notified = false
                        database.use {
                            val length = wantToSee.length()
                            if (length > 0) {
                                for (i in 0..(length - 1)) {
                                    val jsonObj = wantToSee.getJSONObject(i)
                                    val query = update("FavoriteMessage", "message" to jsonObj.getString("message"))
                                    val jsonId = jsonObj.getString("seasonId").toInt()
                                    query.whereArgs("idSerial = $jsonId").exec()
                                }
                            }
                            // Only message is updated in this loop, so any row whose message
                            // differs from its seen baseline can trigger the notification.
                            val favMessage = select("FavoriteMessage").exec { parseList(classParser<FavoriteMessage>()) }
                            for (message in favMessage) {
                                if (message.message != message.oldMessage) {
                                    if (message.oldMessage != "new")
                                        // The first qualifying row with a new response length
                                        // posts one notification, records that length and stops
                                        // scanning.
                                        if (sizeNotifyData != response.text.length) {
                                            notified = true
                                            prefs.edit().putInt("size_notify_data", response.text.length).apply()
                                            Log.i("SeasonHitService", "Service notify")
                                            notifyNewEpisodes(this@watchForNewEpisodes)
                                            break
                                        }
                                }
                            }
                        }
                        // The watch loop ends once a notification has been shown
                        if (notified) return
                    }
                }
            } catch (e: Exception) {
                // Any failure in a check is logged, and the loop carries on to the next sleep.
                Log.e("SeasonHitService", e.localizedMessage)
            }
        }
        // 10 * 60 * 1000 = 600000 ms, ten minutes between checks.
        SystemClock.sleep(10 * 60 * 1000L)
    } while (true)
}

/**
 * Every call uses notification id 1, so a new post replaces the earlier one instead of stacking;
 * auto-cancel removes it when tapped.
 */
private fun showNewEpisodeNotification(ctx: Context) {
    val notification = NotificationCompat.Builder(ctx, WATCH_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("SeasonHit")
        .setContentText("Появились новые серии!")
        .setAutoCancel(true)
    val stackBuilder = TaskStackBuilder.create(ctx)
    // TvActivity opens for test builds or when interfaceMode is 1, and MainActivity opens
    // otherwise.
    stackBuilder.addNextIntent(Intent(ctx, if (AppSettings.isTestBuild || AppSettings.interfaceMode == 1) TvActivity::class.java else MainActivity::class.java))
    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its target
    // activity on each post.
    notification.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT))
    notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    // While notification 1 is still shown, reposting it plays no sound again.
    notification.setOnlyAlertOnce(true)
    (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(1, notification.build())
}
