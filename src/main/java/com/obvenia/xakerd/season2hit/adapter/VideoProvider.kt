/*
 * Serves search suggestions to the platform search framework as a MatrixCursor. The companion's
 * UriMatcher maps the suggest-query path on the ".search" authority, with or without a trailing
 * segment, to code 0. query accepts only that code. It first sets AppSettings.currentServer
 * depending on whether a check URL answers with text containing "API". It then fills the rows
 * either from a JSON autocomplete endpoint or from an HTML search page, depending on the
 * "global_search" preference. Each row carries a name, a cover image URL built from the second
 * dash-separated segment of the item's id, placeholder type, year and duration values, and the raw
 * id as intent data.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.annotation.TargetApi
import android.app.SearchManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Build
import android.util.Log
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.json.JSONObject
import org.jsoup.Jsoup
import java.net.URLEncoder

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class VideoProvider : ContentProvider() {

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        TODO("not implemented")
    }

    /**
     * uriMatcher registers only code 0, so its match gives 0 for both suggest paths and NO_MATCH
     * for anything else, which throws.
     */
    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            0 -> "vnd.android.cursor.dir/vnd.android.search.suggest"
            1 -> "vnd.android.cursor.item/vnd.android.search.suggest"
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        TODO("not implemented")
    }

    /**
     * Returns true to report that the provider loaded; no setup happens here.
     */
    override fun onCreate(): Boolean {
        Log.d("VideoProvider", "onCreate")
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? {

        if (uriMatcher.match(uri) != 0) throw IllegalArgumentException("Unknown Uri: $uri")

        val pref = context!!.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val server = context!!.getString(R.string.seasonvar_check_server_url)
        // A valid check URL selects the default server. Otherwise search is flagged open and the
        // saved "variation_server" preference is used, falling back to the literal when the key is
        // unset.
        if (AppHelper.isUrlValid(server, textShouldContain = "API")) {
            val defaultServer = context!!.getString(R.string.default_server_url)
            AppSettings.currentServer = defaultServer
        } else {
            AppSettings.isSearchOpen = true
            val variationServerDefault = pref.getString("variation_server", "mirror.example/get")!!
            AppSettings.currentServer = variationServerDefault
        }

        // The search framework passes the typed text as selectionArgs[0], and both branches below
        // read it.
        if (selectionArgs == null) throw IllegalArgumentException("selectionArgs must be provided for the Uri: $uri")

        Log.d("VideoProvider", "search suggest: ${selectionArgs[0]} URI: $uri")
        Log.i("VideoProvider", "WORKED")

        // Each addRow below must supply six values in this column order.
        val cursor = MatrixCursor(arrayOf(
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE,
            SearchManager.SUGGEST_COLUMN_CONTENT_TYPE,
            SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
            SearchManager.SUGGEST_COLUMN_DURATION,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID
        ))

        // A missing "global_search" preference counts as 0, which selects the JSON autocomplete
        // path.
        if (pref.getInt("global_search", 0) == 0) {
            val termString = URLEncoder.encode(selectionArgs[0], "utf-8")
            val autocompleteText = khttp.get(AppHelper.buildUrl(path = "autocomplete.php?query=$termString")).text
            val autocomplete = JSONObject(autocompleteText)
            if (!autocomplete.isNull("suggestions")) {
                // suggestions.valu and data are parallel arrays, and the same row index reads one
                // name and its id.
                val suggestions = autocomplete.getJSONObject("suggestions").getJSONArray("valu")
                val data = autocomplete.getJSONArray("data")
                val count = suggestions.length()
                if (count > 0) {
                    for (row in 0 until count) {
                        val element = suggestions.getString(row)
                        // Skips entries that start with '<' and ids with no '-'. For example, the
                        // id "12-345-name" splits into three parts and gives the cover path
                        // "oblojka/345".
                        if (element.indexOf('<') != 0) {
                            if (data.getString(row).split('-').size > 1) {
                                Log.d("VideoProvider", "$element ${data.getString(row)}")
                                cursor.addRow(
                                    arrayOf<Any?>(
                                        suggestions.getString(row),
                                        AppHelper.buildUrl(
                                            path = "oblojka/" + data.getString(
                                                row
                                            ).split('-')[1],
                                            pref = ""
                                        ),
                                        "application/mp4",
                                        0,
                                        0,
                                        data.getString(row)
                                    )
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // The typed text is sent as a query parameter with an empty name, and the response is
            // parsed as HTML.
            val response = khttp.get(AppHelper.buildUrl(path = "search"), params = mapOf("" to selectionArgs[0]))
            if (response.statusCode == 200) {
                val document = Jsoup.parse(response.text)
                val links = document.select("div.pgs-search-info")
                val count = links.size
                if (count > 0)
                    for (row in 0 until count) {
                        // Uses the first link in each div.pgs-search-info block, and the !! throws
                        // if a block has none.
                        val element = links[row].select("a[href]").first()!!
                        val name = element.text()
                        val href = element.attr("href")
                        AppHelper.buildUrl(
                            path = "oblojka/" + href.split('-')[1],
                            pref = ""
                        )
                        // Unlike the JSON branch, the href is not checked for a '-', so an href
                        // without one makes the [1] index throw.
                        cursor.addRow(
                            arrayOf<Any?>(
                                name,
                                AppHelper.buildUrl(
                                    path = "oblojka/" + href.split('-')[1],
                                    pref = ""
                                ),
                                "application/mp4",
                                0,
                                0,
                                href
                            )
                        )
                    }
            }
        }
        return cursor
    }

    override fun update(
        uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?
    ): Int {
        TODO("not implemented")
    }

    companion object UriMatcherFactory {
        /**
         * Built once when the companion is first used, and shared by getType and query.
         */
        private val uriMatcher = buildMatcher()

        /**
         * Both patterns map to code 0: the bare suggest path, and the same path with one more
         * segment, which is the typed query.
         */
        fun buildMatcher() = UriMatcher(UriMatcher.NO_MATCH).apply {
            val path = SearchManager.SUGGEST_URI_PATH_QUERY
            Log.d("VideoProvider", "suggest_uri_path_query: $path")
            addURI(
                "com.obvenia.xakerd.season2hit.search",
                path,
                0
            )
            addURI(
                "com.obvenia.xakerd.season2hit.search",
                "$path/*",
                0
            )
        }
    }
}
