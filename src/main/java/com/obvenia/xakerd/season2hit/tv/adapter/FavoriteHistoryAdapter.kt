/*
 * Shows the stored favorite or history movies, chosen by mode, in a Leanback row. reload clears
 * the row and the four parallel lists, adds an optional category header and a trailing BoolOption,
 * then reads every stored row on a worker thread. Once the rows are read, loadPosters turns them
 * into FilmInfo items in batches, starting from the last stored row. loadMore adds further
 * batches, and onFinished reloads when the mode's AppSettings flag is set. The shared reloads
 * counter lets every path drop work begun before the latest reload.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter
import com.obvenia.xakerd.season2hit.FavoriteMovie
import com.obvenia.xakerd.season2hit.HistoryMovie
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.net.URLEncoder
import java.util.concurrent.Future

class FavoriteHistoryAdapter(
    ctx: Context,
    adapter: ArrayObjectAdapter,
    val mode: Int = MODE_FAV,
    private val query: String = "",
    hideHeader: Boolean = false,
) : BaseListAdapter(ctx, adapter, hideHeader), FinishListener {

    /**
     * Set by reload or loadMore and cleared only by the last UI block of loadPosters, so at most
     * one batch runs at a time.
     */
    private var loading = false
    /**
     * Counts entries taken from the end of the lists; it is raised on the worker thread before the
     * entry's UI block has run.
     */
    private var loadedCount = 0
    // Counts reloads; a load or batch started before the latest reload adds nothing more, and
    // its posted blocks are dropped.
    @Volatile private var reloads = 0

    /**
     * The four lists are parallel: index i of each describes the same stored movie, in the order
     * the query returned the rows.
     */
    private val dataPages = ArrayList<String>()
    private val namePages = ArrayList<String>()
    private val originalNamePages = ArrayList<String>()
    private val favPages = ArrayList<Boolean>()

    /**
     * Clearing the flag first means onFinished triggers only one reload until the flag is set
     * again.
     */
    override fun reload() {
        updateNeedsReload(false)
        reloads++
        loadedCount = 0
        loading = true
        dataPages.clear()
        namePages.clear()
        favPages.clear()
        originalNamePages.clear()
        adapter.clear()
        if (!isHeaderHidden) {
            val category = if (mode == MODE_FAV) ContentCategory.MOVIES_FAVORITE else ContentCategory.MOVIES_HISTORY
            adapter.add(CategoryData(category))
        }
        adapter.add(BoolOption())
        adapter.notifyArrayItemRangeChanged(adapter.size() - 2, 2)
        loadStoredMovies()
    }

    override fun loadMore() {
        // Loads another batch only while some stored entries are not yet shown and no load or
        // batch runs.
        if (loadedCount != namePages.size && !loading) {
            loading = true
            loadPosters()
        }
    }

    /**
     * The default captures the reload count at call time; after a newer reload each remaining row
     * is skipped and loadPosters is not started.
     */
    private fun loadStoredMovies(load: Int = reloads): Future<Unit> = doAsync {
        context.database.use {
            if (mode == MODE_FAV) {
                select("FavoriteMovie").exec { parseList(classParser<FavoriteMovie>()) }.forEach { movie ->
                    if (load != reloads) return@forEach
                    namePages.add(movie.name)
                    originalNamePages.add(movie.originalName)
                    dataPages.add(movie.data)
                    favPages.add(true)
                }
            } else {
                select("HistoryMovie").exec { parseList(classParser<HistoryMovie>()) }.forEach { movie ->
                    if (load != reloads) return@forEach
                    namePages.add(movie.name)
                    originalNamePages.add(movie.originalName)
                    dataPages.add(movie.data)
                    favPages.add(true)
                }
            }
        }

        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            loadPosters()
        }
    }

    // Adds the next batch of not yet shown entries, walking the stored lists from the end
    private fun loadPosters(load: Int = reloads): Future<Unit> = doAsync {
        // Example with 12 stored entries: the first batch walks index 11 down to end 7 (five
        // entries), the next 6 to 2, and the last 1 to 0, since 12 - 10 - 5 is negative and end
        // falls to 0.
        var index = namePages.size - loadedCount - 1
        val end = if (namePages.size - loadedCount - NETWORK_PRELOAD_COUNT > 0) namePages.size - loadedCount - NETWORK_PRELOAD_COUNT else 0

        while (index >= end) {
            if (load != reloads) return@doAsync
            loadedCount++
            val poster = AppSettings.siteUrl + POSTERS_URL + URLEncoder.encode(originalNamePages[index], "UTF-8")
            // The posted block runs later, after the loop has changed index, so it needs its own
            // copy.
            val position = index
            context.runOnUiThread {
                if (load != reloads) return@runOnUiThread
                insertMovieEntry(namePages[position], poster, dataPages[position], favPages[position], false)
            }
            index--
        }

        // This block is posted after the per-entry blocks, so it runs after them. It drops a
        // trailing BoolOption and adds BoolOption(true) when the row holds no movie.
        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            if (adapter.get(adapter.size() - 1) is BoolOption) {
                adapter.remove(adapter.get(adapter.size() - 1))
                adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
            }
            if (adapter.size() == 0 || (adapter.size() == 1 && adapter.get(0) is CategoryData)) {
                adapter.add(BoolOption(true))
            }
            loading = false
        }
    }

    private fun insertMovieEntry(name: String, poster: String, data: String, isFavorite: Boolean, isNew: Boolean) {
        // A trailing BoolOption is removed so the FilmInfo is appended in its place; it is not put
        // back here.
        if (adapter.get(adapter.size() - 1) is BoolOption) {
            adapter.remove(adapter.get(adapter.size() - 1))
            adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
        }
        adapter.add(FilmInfo(name, data, poster, isFavorite, "-1", isNew))
        adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
    }

    fun updateNeedsReload(flag: Boolean) {
        setNeedsReload(flag)
    }

    /**
     * setNeedsReload writes the same flag, so the favorite and history modes keep separate flags.
     */
    fun needsReload(): Boolean {
        return if (mode == MODE_FAV) AppSettings.isMovieFavoriteSorted else AppSettings.isMovieHistorySorted
    }

    fun setNeedsReload(flag: Boolean) {
        if (mode == MODE_FAV) AppSettings.isMovieFavoriteSorted = flag else AppSettings.isMovieHistorySorted = flag
    }

    /**
     * Reloads only when the mode's flag was set after the last reload.
     */
    override fun onFinished() {
        if (needsReload()) {
            reload()
        }
    }

    private companion object {
        private const val MODE_FAV = 0
        private const val POSTERS_URL = "/api/video_info/poster/movie/"
        /**
         * Number of entries loadPosters adds per batch.
         */
        private const val NETWORK_PRELOAD_COUNT = 5
    }
}
