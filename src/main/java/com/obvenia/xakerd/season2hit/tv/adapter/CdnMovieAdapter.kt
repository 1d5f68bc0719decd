/*
 * Shows a paged, searchable list of the newest CDN movies in a leanback row. reload resets all
 * state and seeds the row with an optional category header and a trailing BoolOption. loadMovies
 * then fetches one page off the main thread into four parallel lists, advances page on the UI
 * thread and calls loadPosters, which turns only the newest batch into FilmInfo items. The loading
 * flag is set before each fetch and cleared once a batch is queued, so loadMore cannot start a
 * second fetch meanwhile.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context

import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData

import java.net.URLEncoder

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class CdnMovieAdapter(context: Context, adapter: androidx.leanback.widget.ArrayObjectAdapter,
                      var query: String = "", hideHeader: Boolean = false):
        BaseListAdapter(context, adapter, hideHeader), StringListener {

    /**
     * Parallel lists: entry i of each one describes the same movie, so all four must grow
     * together.
     */
    private val titlesRu = ArrayList<String>()
    private val titlesOrig = ArrayList<String>()
    private val stars = ArrayList<Boolean>()
    private val movieJsons = ArrayList<String>()

    private var page = 1
    private var lastPage = -1
    /**
     * Starts true so loadMore stays idle until the first page has been handled.
     */
    private var loading = true
    private var pageSize = 0

    /**
     * Only stores the query; it takes effect on the next reload.
     */
    override fun onSelected(query: String) {
        this.query = query
    }

    override fun reload() {
        // A new query starts again from an empty row and the first page.
        adapter.clear()
        listOf(titlesRu, titlesOrig, movieJsons).forEach { it.clear() }
        stars.clear()
        page = 1
        lastPage = -1
        loading = true
        if (!isHeaderHidden)
            adapter.add(CategoryData(ContentCategory.MOVIES))
        adapter.add(BoolOption())
        adapter.notifyArrayItemRangeChanged(adapter.size() - 2, 2)
        loadMovies()
    }

    override fun loadMore() {
        // Skips while lastPage is still -1 (no response yet), once page has passed lastPage, or
        // while a fetch runs; with lastPage 3, page becomes 4 after page 3 loads, so 3 - 4 < 0
        // stops paging.
        if (lastPage == -1 || lastPage - page < 0 || loading) return
        loading = true
        loadMovies()
    }

    private fun loadPosters() = doAsync {
        val listSize = titlesRu.size

        if (listSize == 0)
            context.runOnUiThread {
                if (adapter.get(adapter.size() - 1) is BoolOption) {
                    adapter.remove(adapter.get(adapter.size() - 1))
                    adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
                }
            }
        // Only the latest batch is added: with 40 titles and pageSize 20, indices 20 to 39; an
        // empty page makes start equal listSize and adds nothing.
        val start = listSize - pageSize
        if (start < listSize) {
            for (i in start until listSize) {
                val name = titlesRu[i]
                val poster = "${AppSettings.siteUrl}/api/video_info/poster/movie/" +
                        URLEncoder.encode(titlesOrig[i], "UTF-8")
                val isStar = stars[i]
                val filmJson = movieJsons[i]
                context.runOnUiThread {
                    // Each item drops a trailing BoolOption if present, so it vanishes once the
                    // first movie arrives.
                    if (adapter.get(adapter.size() - 1) is BoolOption) {
                        adapter.remove(adapter.get(adapter.size() - 1))
                        adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
                    }
                    adapter.add(FilmInfo(name, filmJson, poster, isStar, "-1"))
                    adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
                }
            }
        }
        loading = false
        context.runOnUiThread {
            // If nothing but the optional header is in the row, a BoolOption(true) marks it as
            // empty.
            if (adapter.size() == 0 || adapter.size() == 1 && adapter.get(0) is CategoryData) {
                adapter.add(BoolOption(true))
            }
        }
    }

    private fun loadMovies() = doAsync {
        val response = khttp.get(
            AppSettings.siteUrl + "/cdn/new/movies",
            params = mapOf("ordering" to "created",
                "direction" to "desc",
                "page" to page.toString(),
                "query" to query)).jsonObject
        val movies = response.getJSONArray("data")
        lastPage = response.getInt("last_page")
        // The size of this response tells loadPosters where the new batch starts.
        pageSize = movies.length()
        for (i in 0 until movies.length()) {
            val entry = movies.getJSONObject(i)
            titlesRu.add(entry.getString("ru_title"))
            titlesOrig.add(entry.getString("orig_title"))
            movieJsons.add(entry.toString())
            stars.add(false)
        }
        context.runOnUiThread {
            // page is advanced before loadPosters runs, so the next loadMore requests the
            // following page.
            page++
            loadPosters()
        }
    }
}
