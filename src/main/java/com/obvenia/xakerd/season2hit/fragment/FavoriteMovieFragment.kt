/*
 * Lists saved favorite movies (fragmentType 0) or history movies (any other type), read from the
 * database on a background thread and shown in batches of at most five. The four parallel lists
 * hold one entry per database row and share indices, and loadedCount counts how many of them have
 * been turned into FilmInfo rows in movies. The loading flag keeps scrolling and refreshing from
 * starting a second load while one runs. A reload can be requested through a per-type flag in
 * AppSettings, which onResume and onFinished check; onRefresh then clears all state and reads the
 * database again.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvenia.xakerd.season2hit.FavoriteMovie
import com.obvenia.xakerd.season2hit.HistoryMovie
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.adapter.FilmListAdapter
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.ListCallbacks
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread
import spencerstudios.com.bungeelib.Bungee
import java.net.URLEncoder

class FavoriteMovieFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener, FinishListener, ItemCheckListener {
    /**
     * Taken from the "num_action" argument and left at 0 when the argument is missing. It selects
     * both the table and the reload flag.
     */
    private var fragmentType = 0
    private lateinit var adapter: FilmListAdapter
    /**
     * Set to true before a load starts and back to false when loadPosters finishes on the UI
     * thread or the refresh is abandoned.
     */
    private var loading = false
    /**
     * These four lists are filled together in loadFavorites and indexed with the same i in
     * loadPosters.
     */
    private val namePages = ArrayList<String>()
    private val originalNamePages = ArrayList<String>()
    private val favPages = ArrayList<Boolean>()
    private val dataPages = ArrayList<String>()
    /**
     * Holds only the rows already passed to the adapter. Clicks and checks index this list, not
     * the parallel lists.
     */
    private var movies = ArrayList<FilmInfo>()
    /**
     * When it equals namePages.size, hasMoreItems returns false.
     */
    private var loadedCount = 0
    protected lateinit var ctx: Context

    /**
     * The flag lives in AppSettings, so every fragment of the same type sees the same value.
     */
    fun setReloadNeeded(needed: Boolean) {
        storeReloadFlag(needed)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.list_video_fragment, container, false)
        val args: Bundle? = arguments
        // Any value other than 0 shows history.
        if (args != null && args.containsKey("num_action")) fragmentType = args.getInt("num_action")
        ctx = requireContext()
        // The load begun in onViewCreated counts as running, so scroll events cannot start
        // loadPosters before the data is read.
        loading = true
        namePages.clear()
        movies.clear()
        originalNamePages.clear()
        favPages.clear()
        dataPages.clear()
        loadedCount = 0
        // A full load follows in onViewCreated, so a pending reload request is cleared here so it
        // does not cause a second load.
        setReloadNeeded(false)


        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeResources(R.color.colorOrangePrimary)
        // A value of 1 turns the grid into a single stretched column.
        if (AppSettings.listSerials == 1) {
            requireView().findViewById<GridView>(ViewIds.gridView).stretchMode = GridView.STRETCH_COLUMN_WIDTH
            requireView().findViewById<GridView>(ViewIds.gridView).numColumns = 1
        }
        // The adapter keeps the same movies list, so adding to or clearing movies followed by
        // notifyDataSetChanged updates the grid.
        adapter = FilmListAdapter.create(ctx, movies, false, true)
        requireView().findViewById<GridView>(ViewIds.gridView).adapter = adapter

        if (AppSettings.themeIndex == 0)
            requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r_light)
        else
            requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r)

        requireView().findViewById<GridView>(ViewIds.gridView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Fires when the last row is on screen, data remains and no load is running. For
                // example, with 10 rows it fires when firstVisibleItem 6 and visibleItemCount 4
                // add up to 10.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount
                        && hasMoreItems() && !loading) {
                    loading = true
                    loadPosters()
                }
            }
        })

        requireView().findViewById<GridView>(ViewIds.gridView).setOnItemClickListener { parent, view, position, id -> onItemClick(parent, view, position, id) }

        loadFavorites()
    }

    override fun onResume() {
        super.onResume()
        // Checking here picks up reload requests made while the fragment was not resumed.
        onFinished()
    }

    fun loadFavorites() {
        // Rows are appended without clearing, so callers clear the lists first, as onCreateView
        // and onRefresh do.
        doAsync {
            ctx.database.use {
                if (fragmentType == 0) {
                    select("FavoriteMovie")
                            .exec { parseList(classParser<FavoriteMovie>()) }
                            .forEach {
                                namePages.add(it.name)
                                originalNamePages.add(it.originalName)
                                dataPages.add(it.data)
                                // Both tables set the flag to true, so every row is marked as a
                                // favorite.
                                favPages.add(true)
                            }
                } else {
                    select("HistoryMovie")
                            .exec { parseList(classParser<HistoryMovie>()) }
                            .forEach {
                                namePages.add(it.name)
                                originalNamePages.add(it.originalName)
                                dataPages.add(it.data)
                                favPages.add(true)
                            }
                }
            }
            // The first batch is loaded only after all rows have been read.
            supportFragmentUiThread {
                setRefreshing(false)
                loadPosters()
            }
        }
    }

    // Adds the next batch of up to five entries, walking the lists from their end.
    protected fun loadPosters() {
        doAsync {
            // The start is clamped at 0. With 12 entries: the first call covers 11 down to 7, the
            // second covers 6 down to 2, and the third covers 1 down to 0, leaving loadedCount at
            // 12.
            val start = if (namePages.size - loadedCount - 5 > 0) namePages.size - loadedCount - 5 else 0

            for (i in namePages.size - loadedCount - 1 downTo start) {
                // The count rises on the background thread while the rows themselves are added
                // later on the UI thread.
                loadedCount++
                val posterLink = "${AppSettings.siteUrl}/api/video_info/poster/movie/" + URLEncoder.encode(originalNamePages[i], "UTF-8")

                supportFragmentUiThread {
                    addMovie(namePages[i], posterLink, dataPages[i], favPages[i], false)
                }
            }
            supportFragmentUiThread {
                if (view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility == View.VISIBLE)
                    view?.findViewById<LinearLayout>(ViewIds.loadingLayout)!!.visibility = View.GONE
                adapter.notifyDataSetChanged()

                // This releases the guard so the next scroll to the end can load another batch.
                loading = false
            }
        }
    }

    private fun hasMoreItems(): Boolean {
        return !(loadedCount == namePages.size)
    }

    override fun onRefresh() {
        // If a load is already running, the pull only stops the spinner.
        if (!loading) {
            loading = true
            // All the state is cleared so that loadFavorites rebuilds the lists from the start.
            loadedCount = 0
            movies.clear()
            favPages.clear()
            namePages.clear()
            originalNamePages.clear()
            dataPages.clear()
            adapter.notifyDataSetChanged()

            // When there is no active network, loading is released and the spinner stopped, so
            // nothing stays stuck in the loading state.
            if (isNetworkAvailable())
                loadFavorites()
            else {
                val toast = Toast.makeText(requireActivity(), "Подключитесь к сети", Toast.LENGTH_SHORT)
                toast.show()
                loading = false
                setRefreshing(false)
            }
        } else
            setRefreshing(false)
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only checks that some active network exists, not that it can reach anything.
        return connectivityManager.activeNetworkInfo != null
    }

    private fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        (requireActivity() as ListCallbacks).runWhenReady {
            startActivity(PageMovieActivity.createIntent(ctx, movies[position].data))
            // Applies the library's slide-left transition to the activity that was just started.
            Bungee.slideLeft(activity)
        }
    }

    override fun onFinished() {
        // The reload needs both isAdded and the type's preference flag. The flag is cleared first so
        // the same signal reloads only once.
        if (isAdded && isReloadNeeded()) {
            setReloadNeeded(false)
            // Without a view this only skips the spinner, and onRefresh still runs.
            if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout) != null)
                setRefreshing(true)

            onRefresh()
        }
    }

    protected fun setRefreshing(refreshing: Boolean) {
        // Does nothing when there is no view or no refresh layout in it, for example after the
        // view is destroyed.
        if (view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout) != null)
            view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)!!.isRefreshing = refreshing
    }

    fun isReloadNeeded(): Boolean {
        // Reads the same preference that storeReloadFlag writes for this fragmentType.
        return if (fragmentType == 0)
            AppSettings.isMovieFavoriteSorted
        else
            AppSettings.isMovieHistorySorted
    }

    /**
     * fragmentType picks which preference holds the flag: 0 uses isMovieFavoriteSorted, any other value
     * uses isMovieHistorySorted.
     */
    fun storeReloadFlag(needed: Boolean) {
        if (fragmentType == 0)
            AppSettings.isMovieFavoriteSorted = needed
        else
            AppSettings.isMovieHistorySorted = needed
    }

    private fun addMovie(name: String, imageLink: String, movieData: String, favEnabled: Boolean, checkLast: Boolean) {
        // The fifth FilmInfo argument is always "-1" here.
        movies.add(FilmInfo(name, movieData, imageLink, favEnabled, "-1", checkLast))
        // The loading panel is hidden as soon as the first row arrives.
        if (view?.findViewById<LinearLayout>(ViewIds.loadingLayout) != null
                && view?.findViewById<LinearLayout>(ViewIds.loadingLayout)!!.visibility == View.VISIBLE)
            view?.findViewById<LinearLayout>(ViewIds.loadingLayout)!!.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    override fun onItemChecked(idSerial: String, isChecked: Boolean) {
        Log.i("FavoriteMovieFragment->", "updateFavorite(idSerial=" + idSerial)

        // Linear search for the first row whose idSerial matches. With ids a, b, c and "b", it
        // stops at index 1. With no match, the loop breaks once i reaches size and the result
        // stays -1.
        var foundPosition = -1
        if (movies.size > 0) {
            var i = 0
            val size = movies.size
            while (true) {
                val curIndex = i++
                if (movies[curIndex].idSerial == idSerial) {
                    foundPosition = curIndex
                    break
                } else if (i >= size) break
            }
        }

        if (foundPosition != -1) {
            if (!isChecked) {
                // Only movies loses the row. The parallel lists and loadedCount are left as they
                // are.
                movies.removeAt(foundPosition)
                adapter.notifyDataSetChanged()
            }
        } else {
            // An id that is not shown triggers a full reload through the reload flag. The reload
            // runs only if the fragment is added.
            setReloadNeeded(true)
            onFinished()
        }
    }

    companion object {
        /**
         * numAction is stored under "num_action", which onCreateView reads into fragmentType.
         */
        fun newInstance(numAction: Int): FavoriteMovieFragment {
            val fragment: FavoriteMovieFragment = FavoriteMovieFragment()
            val args: Bundle = Bundle()
            args.putInt("num_action", numAction)
            fragment.arguments = args
            return fragment
        }
    }
}
