/*
 * Lists the movies of one genre and sort order with endless scrolling. requestMovies downloads the
 * whole genre list once, caches it in jsonData and copies one 20-item page per call into parallel
 * lists. loadPosters then turns the newest page of those lists into FilmInfo rows, which are
 * posted to the adapter on the UI thread. The loading flag and hasNextPage gate the scroll
 * listener so only one page request runs at a time. onCreateView resets all paging state, so a
 * recreated view starts again from page one.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvenia.xakerd.season2hit.MainActivityController
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.adapter.FilmListAdapter
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import spencerstudios.com.bungeelib.Bungee
import java.net.URLEncoder

/**
 * Фрагмент для списка фильмов
 *
 */
class FindMovieFragment : Fragment(), ItemCheckListener {

    private var genre: Int = 0
    private lateinit var adapter: FilmListAdapter
    private var pageSize: Int = 0
    private lateinit var ctx: Context

    /**
     * Number of the next page to copy from jsonData, starting at 1; totalPages stays -1 until the
     * first response arrives.
     */
    private var page: Int = 1
    private var totalPages: Int = -1
    /**
     * True while a page request or poster pass is in flight; it starts true so scrolling cannot
     * trigger a request before the first one ends.
     */
    private var loading: Boolean = true

    /**
     * These five lists grow together, one entry per loaded movie, so index i in each describes the
     * same movie; loadPosters reads them by index.
     */
    private val ruTitles: ArrayList<String> = arrayListOf()
    private val origTitles: ArrayList<String> = arrayListOf()
    private val favorites: ArrayList<Boolean> = arrayListOf()
    private val pageUrls: ArrayList<String> = arrayListOf()
    private val movieJson: ArrayList<String> = arrayListOf()

    /**
     * Backing list handed to the adapter; addFilm appends to it only on the UI thread.
     */
    private var items = ArrayList<FilmInfo>()
    private var jsonData = JSONArray()
    private var sort: String = ""

    private val selectedIds = HashSet<String>()

    /**
     * Equivalent to page <= totalPages: with 45 movies totalPages is 3, and after the third page
     * loads, page becomes 4 and paging stops.
     */
    private fun hasNextPage(): Boolean {
        return totalPages != -1 && totalPages-page >= 0
    }

    /**
     * Check changes are only logged here.
     */
    override fun onItemChecked(idSerial: String, checked: Boolean) {
        Log.i("FindMovieFragment->", "updateFavorite")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.list_video_fragment, container, false)

        // Arguments come from Factory.create; if either key is missing, genre stays 0 and sort
        // stays empty.
        if (requireArguments().containsKey("genre") && requireArguments().containsKey("sort")) {
            genre = requireArguments().getInt("genre")
            sort = requireArguments().getString("sort")!!
        }

        ctx = requireContext()

        // The fragment instance can outlive its view, so every paging field and list is reset here
        // to reload from the first page.
        page = 1
        pageSize = 0
        totalPages = -1

        jsonData = JSONArray()

        loading = true
        ruTitles.clear()
        origTitles.clear()
        pageUrls.clear()
        movieJson.clear()
        favorites.clear()
        selectedIds.clear()
        items.clear()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Убрать слушатель обновления
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
        // A listSerials value of 1 switches the grid to one stretched column.
        if (AppSettings.listSerials == 1) {
            requireView().findViewById<GridView>(ViewIds.gridView).stretchMode = GridView.STRETCH_COLUMN_WIDTH
            requireView().findViewById<GridView>(ViewIds.gridView).numColumns = 1
        }

        //Установка адаптера
        adapter = FilmListAdapter.create(ctx, items, false, true)
        requireView().findViewById<GridView>(ViewIds.gridView).adapter = adapter

        requireView().findViewById<GridView>(ViewIds.gridView).setOnScrollListener(
                object : AbsListView.OnScrollListener {
                    override fun onScroll(
                            view: AbsListView?,
                            firstVisibleItem: Int,
                            visibleItemCount: Int,
                            totalItemCount: Int) {
                        if (visibleItemCount > 0) {
                            // Asks for the next page only when the last row is on screen, a page
                            // remains and no request is running; setting loading first keeps
                            // repeated scroll callbacks from queuing duplicates.
                            if (firstVisibleItem + visibleItemCount == totalItemCount && hasNextPage() && !loading) {
                                loading = true
                                requestMovies()
                            }
                        }
                    }

                    override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {}
                })

        // Theme 0 uses the light selector drawable.
        if (AppSettings.themeIndex == 0) {
            requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r_light)
        }
        else {
            requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r)
        }

        // Grid position matches the index in movieJson because items and movieJson are appended in
        // the same order. Under MainActivityController the launch is deferred through
        // runWhenReady; otherwise the movie page starts at once.
        requireView().findViewById<GridView>(ViewIds.gridView).setOnItemClickListener { _, _, position, _ ->
            if (activity is MainActivityController) {
                (activity as MainActivityController).runWhenReady {
                    startActivity(PageMovieActivity.createIntent(ctx, movieJson[position]))
                    Bungee.slideLeft(activity)
                }
            }
            else {
                startActivity(PageMovieActivity.createIntent(ctx, movieJson[position]))
                Bungee.slideLeft(activity)
            }
        }

        requestMovies()
    }

    /**
     * Загружает список фильмов жанра и добавляет данные следующей страницы
     */
    private fun requestMovies() {
        Log.i("FindMovieFragment->", "requestMovieTask")
        // Anko's doAsync runs the trailing block on a background thread; the first lambda is its
        // handler for anything thrown there, such as a network or JSON error.
        doAsync({
            // A failed request or answer ends the load and its loader with a message, so it can be
            // asked again
            activity?.runOnUiThread {
                loading = false
                view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility = View.GONE
                Toast.makeText(ctx, "Подключитесь к сети", Toast.LENGTH_SHORT).show()
            }
        }) {
            // The full genre list is fetched only while jsonData is empty, normally on the first
            // call; later calls page through this cached array.
            if (jsonData.length() == 0) {
                val json = khttp.get("${AppSettings.siteUrl}/api/movie/genre/$genre/$sort").jsonObject
                jsonData = json.getJSONArray("data")

                // Ceiling division by the page size of 20: 45 movies give 2 + 1 = 3 pages, 40 give
                // exactly 2.
                totalPages = if (jsonData.length()%20 == 0) jsonData.length()/20 else (jsonData.length()/20 + 1)
                pageSize = 20
            }

            val fromInd = (page-1)*pageSize
            // The last page runs to the end of the array: page 3 of 45 movies covers indices 40
            // until 45.
            val toInd = if (page >= totalPages) jsonData.length() else fromInd+pageSize

            for (ind in fromInd until toInd) {
                val movie = jsonData.getJSONObject(ind)
                // Each movie adds one entry to every parallel list; the page URL is left empty and
                // the whole JSON object is kept as a string for PageMovieActivity.
                pageUrls.add("")
                ruTitles.add(movie.getString("ru_title"))
                origTitles.add(movie.getString("orig_title"))
                movieJson.add(movie.toString())
                favorites.add(false)
            }
            uiThread {
                // page advances on the UI thread before loadPosters reads the lists grown above.
                page += 1
                loadPosters()
            }
        }
    }

    private fun loadPosters() = doAsync {
        val size = pageUrls.size

        // No movies at all: the loader is hidden and the empty layout replaces the list.
        if (size == 0) {
            uiThread {
                if (view == null) return@uiThread
                if (requireView().findViewById<LinearLayout>(ViewIds.loadingLayout).visibility == View.VISIBLE) {
                    requireView().findViewById<LinearLayout>(ViewIds.loadingLayout).visibility = View.GONE
                }
                requireView().findViewById<RelativeLayout>(ViewIds.emptyLayout).visibility = View.VISIBLE
                requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).visibility = View.GONE
            }
        }

        // Последняя страница может быть неполной
        val pageCount = if (pageSize == 0 || size % pageSize == 0) pageSize else size % pageSize
        for (ind in (size-pageCount).coerceAtLeast(0) until size) {
            addFilm(
                ruTitles[ind],
                "${AppSettings.siteUrl}/api/video_info/poster/movie/${
                URLEncoder.encode(origTitles[ind], "UTF-8")}",
                favorites[ind],
                pageUrls[ind]
            )
        }

        // Clearing loading lets the scroll listener ask for the next page.
        loading = false
    }

    /**
     * Добавить фильм в список
     * @param name Назыние фильма
     * @param urlPage Ссылка на информацию о фильме
     * @param favorite true - если в избранном
     * @param urlPoster Ссылка на постер
     */
    private fun AnkoAsyncContext<FindMovieFragment>.addFilm(
        name: String, urlPoster: String, favorite: Boolean, urlPage: String) {

        // Runs on the UI thread because items is the adapter's list; the loader is hidden once the
        // first row arrives.
        uiThread {
            items.add(FilmInfo(name, urlPage, urlPoster, favorite, "-1"))
            adapter.notifyDataSetChanged()

            //Убрать лоадер
            if (view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility == View.VISIBLE) {
                requireView().findViewById<LinearLayout>(ViewIds.loadingLayout).visibility = View.GONE
            }
        }

    }

    /**
     * Фабрика для создания фрагмента
     */
    companion object Factory {
        /**
         * Создают новый экземпляр класса FindMovieFragment
         */
        fun create(genre: Int, sort: String): FindMovieFragment {
            // genre and sort travel in the arguments Bundle so onCreateView can read them back.
            val fragment = FindMovieFragment()
            val args = Bundle()
            args.putInt("genre", genre)
            args.putString("sort", sort)
            fragment.arguments = args
            return fragment
        }
    }
}
