/*
 * Fills a leanback row with movies of the genre and sort order saved by the advanced search
 * screen, shown twenty at a time. The first loadMovies call downloads the whole list once and
 * keeps it in movies. Every call then copies the next slice into four parallel lists, advances
 * page on the UI thread and calls loadPosters, which adds that slice as FilmInfo items. reload
 * seeds the row with an optional header and a trailing BoolOption without clearing anything, and
 * loadMore pages through the cached array, using the loading flag to avoid overlapping calls.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context

import com.obvenia.xakerd.season2hit.fragment.AdvancedSearchFragment
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData

import java.net.URLEncoder

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.json.JSONArray

class GenreMovieAdapter(
    context: Context,
    adapter: androidx.leanback.widget.ArrayObjectAdapter,
    private var query: String = "", hideHeader: Boolean = false
) : BaseListAdapter(context, adapter, hideHeader),
    StringListener {

    /**
     * Parallel lists: entry i of each one describes the same movie, so all four must grow
     * together.
     */
    private val titlesRu = ArrayList<String>()
    private val titlesOrig = ArrayList<String>()
    private val stars = ArrayList<Boolean>()
    private val movieJsons = ArrayList<String>()

    /**
     * The full server result; while it is empty, the next loadMovies call fetches again.
     */
    private var movies: JSONArray = JSONArray()
    private var page = 1
    private var lastPage = -1
    private var loading = true
    private var pageSize = 0

    /**
     * Only stores the query; the genre request itself never sends it.
     */
    override fun onSelected(query: String) {
        this.query = query
    }

    override fun reload() {
        if (!isHeaderHidden)
            adapter.add(CategoryData(ContentCategory.MOVIES))
        adapter.add(BoolOption())
        adapter.notifyArrayItemRangeChanged(adapter.size() - 2, 2)
        loadMovies()
    }

    override fun loadMore() {
        // Pages only after the first response and while page has not passed lastPage; with
        // lastPage 3, page is 4 after the third slice, so paging ends.
        if (lastPage != -1 && lastPage - page >= 0 && !loading) {
            loading = true
            loadMovies()
        }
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
        // page has already been advanced past the batch that was just loaded
        val start = (page - 2) * pageSize
        // After the first slice page is 2, so start is 0; after the third slice of 45 titles,
        // start is 40 and indices 40 to 44 are added.
        if (start < listSize) {
            for (i in start until listSize) {
                val name = titlesRu[i]
                val poster =
                    "${AppSettings.siteUrl}/api/video_info/poster/movie/${URLEncoder.encode(
                        titlesOrig[i],
                        "UTF-8"
                    )}"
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
            if (adapter.size() == 0 || adapter.size() == 1 &&
                adapter.get(0) is CategoryData
            ) {
                adapter.add(BoolOption(true))
            }
        }
    }

    private fun loadMovies() = doAsync {
        if (movies.length() == 0) {
            val preferences = context.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)
            // Stored indices into the fragment's genre id and sort key arrays pick the request
            // path; both default to index 0.
            val genre = AdvancedSearchFragment.movieGenreIds[preferences.getInt("extra_movie_genre", 0)]
            val sort = AdvancedSearchFragment.movieSortKeys[preferences.getInt("extra_movie_sort", 0)]
            val response = khttp.get("${AppSettings.siteUrl}/api/movie/genre/$genre/$sort").jsonObject
            println(response)
            movies = response.getJSONArray("data")
            // The count divided by 20, rounded up: 45 movies give 2 full pages plus 1, so 3; an
            // empty result gives 0.
            lastPage = if (movies.length() % 20 == 0)
                movies.length() / 20
            else
                movies.length() / 20 + 1
            pageSize = 20
        }
        val start = (page - 1) * pageSize
        // The last page takes whatever remains: with 45 movies page 3 covers 40 to 44. An empty
        // result has page 1 >= lastPage 0 and end 0, so nothing is added.
        val end = if (page >= lastPage) {
            movies.length()
        } else {
            start + pageSize
        }
        for (i in start until end) {
            val entry = movies.getJSONObject(i)
            titlesRu.add(entry.getString("ru_title"))
            titlesOrig.add(entry.getString("orig_title"))
            movieJsons.add(entry.toString())
            stars.add(false)
        }
        context.runOnUiThread {
            page++
            loadPosters()
        }
    }
}
