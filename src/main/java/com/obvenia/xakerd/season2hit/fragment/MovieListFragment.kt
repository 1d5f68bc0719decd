/*
 * Pages through movies from the site's movie endpoint and shows them in a grid that loads more as
 * the user scrolls. onViewCreated sets up the grid, adapter and scroll listener, then calls
 * requestMovies, which fetches one page in the background and appends each entry to the parallel
 * lists. On the UI thread it then bumps page and calls startLoadingPosters, which turns that
 * page's slice into FilmInfo items via addMovie and clears isLoading so the listener may ask
 * again. Tapping a grid position reads movieJsons at the same index, since both lists grow in the
 * same order.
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
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.adapter.FilmListAdapter
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

import spencerstudios.com.bungeelib.Bungee

import java.net.URLEncoder
import java.util.concurrent.Future

class MovieListFragment : Fragment(), ItemCheckListener {

    /**
     * Next page to request; starts at 1 and grows by one after each successful fetch.
     */
    private var page = 1
    private lateinit var ctx: Context

    private lateinit var adapter: FilmListAdapter
    /**
     * Starts true so scrolling cannot request anything before the first request, which
     * onViewCreated starts itself, finishes.
     */
    private var isLoading: Boolean = true

    /**
     * -1 until the first answer arrives, which keeps hasNextPage false.
     */
    private var lastPage: Int = -1
    /**
     * Entry count of the most recent page, used to find the slice of the lists still to show.
     */
    private var lastLoadedCount = 0

    /**
     * These five lists get one element per entry in the same order, so index i in each refers to
     * the same movie.
     */
    private val titles = ArrayList<String>()
    private val originalTitles = ArrayList<String>()
    private val favoriteFlags = ArrayList<Boolean>()
    private val pageUrls = ArrayList<String>()
    private val movieJsons = ArrayList<String>()
    private val movies = ArrayList<FilmInfo>()

    /**
     * Example: after page 1 loads, page is 2; with last_page 3, 3 - 2 = 1 gives true, but after
     * page 3 loads page is 4 and the check fails.
     */
    private fun hasNextPage(): Boolean{
        return lastPage != -1 && lastPage - page >= 0
    }

    private var query = ""


    private val loadedSerials = HashSet<String>()

    companion object Factory {
        fun create(): MovieListFragment {
            return MovieListFragment()
        }
        // The query is kept in the arguments under "query" and read back in onCreateView.
        fun createWithQuery(query: String): MovieListFragment {
            val fragment = MovieListFragment()
            val args = Bundle()
            args.putString("query", query)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * A MainActivityController host delays the launch through runWhenReady; any other host opens
     * the movie page at once, passing the entry's raw JSON.
     */
    private fun onItemClick(position: Int) {
        val hostActivity = activity
        if (hostActivity is MainActivityController) {
            hostActivity.runWhenReady({
                startActivity(PageMovieActivity.createIntent(ctx, movieJsons[position]))
                Bungee.slideLeft(context)
            })
        } else {
            startActivity(PageMovieActivity.createIntent(ctx, movieJsons[position]))
            Bungee.slideLeft(context)
        }
    }

    /**
     * Runs on the UI thread because the adapter's list is changed and redrawn there; the loader is
     * hidden as soon as the first item arrives.
     */
    private fun addMovie(task: AnkoAsyncContext<MovieListFragment>, title: String, linkImage: String, isFavorite: Boolean, urlPage: String) {
        task.supportFragmentUiThread {
            movies.add(FilmInfo(title, urlPage, linkImage, isFavorite, "-1"))
            adapter.notifyDataSetChanged()
            if (view?.findViewById<LinearLayout>(R.id.loadingLayout)?.visibility == View.VISIBLE)
                requireView().findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
        }
    }

    private fun requestMovies()
    {
        Log.i("ListMovieFragment->", "requestMovieTask")
        doAsync({
            // A failed request or answer ends the load and its loader with a message, so the next
            // scroll asks again
            activity?.runOnUiThread {
                isLoading = false
                view?.findViewById<LinearLayout>(R.id.loadingLayout)?.visibility = View.GONE
                Toast.makeText(ctx, "Подключитесь к сети", Toast.LENGTH_SHORT).show()
            }
        }) {
            // The page number goes as text, and query is whatever onCreateView read from the
            // arguments, or empty.
            val response = khttp.get(
                "${AppSettings.siteUrl}/cdn/new/movies",
                params = hashMapOf(
                    "ordering" to "created",
                    "direction" to "desc",
                    "page" to page.toString(),
                    "query" to query
                )
            ).jsonObject

            val data = response.getJSONArray("data")
            // last_page from the answer is what hasNextPage compares against.
            this@MovieListFragment.lastPage = response.getInt("last_page")
            this@MovieListFragment.lastLoadedCount = data.length()
            for (i in 0 until data.length()) {
                val video = data.getJSONObject(i)

                // An empty page URL per entry keeps this list as long as the others.
                pageUrls.add("")
                titles.add(video.getString("ru_title"))
                originalTitles.add(video.getString("orig_title"))
                movieJsons.add(video.toString())
                favoriteFlags.add(false)
            }

            // Page is bumped on the UI thread, where the scroll listener reads it.
            supportFragmentUiThread {
                page ++
                startLoadingPosters()
            }
        }
    }

    // Adds the movies of the last loaded page to the adapter
    private fun startLoadingPosters(): Future<Unit> {
        return doAsync {
            // With nothing loaded at all, the empty layout replaces the grid.
            if(pageUrls.size == 0)
                supportFragmentUiThread {
                    if (view == null) return@supportFragmentUiThread
                    if (requireView().findViewById<LinearLayout>(R.id.loadingLayout).visibility == View.VISIBLE)
                        requireView().findViewById<LinearLayout>(R.id.loadingLayout).visibility = View.GONE
                    requireView().findViewById<RelativeLayout>(R.id.emptyLayout).visibility = View.VISIBLE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).visibility = View.GONE
                }


            // Example: with 20 entries stored and 10 from the last page, indices 10 to 19 are
            // added.
            for (i in (pageUrls.size - this@MovieListFragment.lastLoadedCount) until pageUrls.size)
            {
                // The poster address is built from the URL-encoded original title.
                addMovie(this, titles[i], "${AppSettings.siteUrl}/api/video_info/poster/movie/${URLEncoder.encode(originalTitles[i], "UTF-8")}", favoriteFlags[i], pageUrls[i])
            }


            // Cleared once every item of the page has been posted to the UI thread.
            isLoading = false
        }
    }

    /**
     * Only logs; favourite changes are not stored here.
     */
    override fun onItemChecked(idSerial: String, checked: Boolean) {
        Log.i("ListMovieFragment->", "updateFavorite")
    }

    /**
     * State is reset because the fragment's fields outlive its view, so a new view starts again
     * from page 1 with empty lists.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.list_video_fragment, container, false)
        if(arguments != null) {
            if(arguments!!.containsKey("query")) {
                query = arguments!!.getString("query")!!
            }
        }

        ctx = requireContext()
        page = 1

        lastLoadedCount = 0
        lastPage = -1
        isLoading = true
        titles.clear()
        originalTitles.clear()
        pageUrls.clear()
        movieJsons.clear()
        favoriteFlags.clear()
        loadedSerials.clear()
        movies.clear()

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pull-to-refresh is turned off; more items come only through scrolling.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false

        val gridView = requireView().findViewById<GridView>(R.id.gridView)
        // A listSerials setting of 1 turns the grid into a single stretched column.
        if(AppSettings.listSerials == 1) {
            gridView.stretchMode = GridView.STRETCH_COLUMN_WIDTH
            gridView.numColumns = 1
        }

        adapter = FilmListAdapter.create(ctx, movies, false, true)
        gridView.adapter = adapter
        // Load the next page once the last item is visible
        gridView.setOnScrollListener(object: AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Fires when the last item is visible, e.g. first 6 plus 4 visible of 10; setting
                // isLoading first stops repeated scroll events from starting duplicate requests.
                if(visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && hasNextPage() && !isLoading) {
                    isLoading = true
                    requestMovies()
                }
            }
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) { }
        })

        // Theme index 0 picks the light selector, any other index the dark one.
        if(AppSettings.themeIndex == 0)
        {
            gridView.setSelector(R.drawable.background_r_light)
        }
        else
        {
            gridView.setSelector(R.drawable.background_r)
        }
        gridView.setOnItemClickListener { _, _, position, _ ->
            onItemClick(position)
        }

        // The first page is requested here; later pages come from the scroll listener.
        requestMovies()
    }


}
