/*
 * Shows the videos recorded in the OfflineVideo table as a paged grid and lets the user play or
 * delete them. onViewCreated wires the grid, adapter and listeners, then loadOfflineVideos reads
 * every row on a background thread into three parallel lists. loadNextPage turns up to five of
 * those rows, taken from the end, into FilmInfo items in videos, the list the adapter shows. The
 * loading flag and offset are shared by scrolling, refresh and paging. Refresh, resuming with the
 * sort setting on, and deletion all clear the lists and reload from the database.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvenia.xakerd.season2hit.OfflineVideo
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.adapter.FilmListAdapter
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.player.DemoDownloadService
import com.obvenia.xakerd.season2hit.player.DownloadManagerHelper
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class OfflineVideoFragment : androidx.fragment.app.Fragment(), SwipeRefreshLayout.OnRefreshListener {

    /**
     * Blocks overlapping loads: it starts true in onCreateView and is cleared only at the end of
     * loadNextPage, so scroll requests wait until a page finishes.
     */
    private var loading: Boolean = false
    /**
     * Counts how many rows, taken from the end of videoNames, have already been turned into grid
     * items.
     */
    private var offset: Int = 0
    private lateinit var ctx: Context
    private lateinit var adapter: FilmListAdapter
    /**
     * Backs the adapter; items are added to it only inside uiThread blocks.
     */
    private var videos: ArrayList<FilmInfo> = ArrayList()
    /**
     * videoNames, videoUrls and serialIds are filled together per row, so one index gives the
     * name, URL and series id of the same video.
     */
    private val videoNames: ArrayList<String> = ArrayList()
    private val videoUrls: ArrayList<String> = ArrayList()
    private val serialIds: ArrayList<Int> = ArrayList()

    /**
     * Pages are cut from videoNames, so more remain until offset has counted every loaded row.
     */
    private fun hasMoreItems(): Boolean {
        if (offset != videoNames.size)
            return true
        else
            return false
    }

    /**
     * The series id goes into FilmInfo's fifth argument and the URL into its second; the loading
     * panel is hidden once the first item arrives.
     */
    private fun addVideo(idSerial: String, title: String, image: String, data: String, star: Boolean, isNew: Boolean) {
        videos.add(FilmInfo(title, data, image, star, idSerial, isNew))
        if (view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility == View.VISIBLE)
            view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility = View.GONE
        adapter.notifyDataSetChanged()
    }

    private fun setRefreshing(refreshing: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = refreshing
    }

    /**
     * Rows are appended off the UI thread, and only then does the UI thread stop the refresh
     * spinner and build the first page.
     */
    private fun loadOfflineVideos() {
        doAsync {
            ctx.database.use {
                select("OfflineVideo").exec { parseList(classParser<OfflineVideo>()) }.forEach {
                    videoNames.add(it.name)
                    videoUrls.add(it.url)
                    serialIds.add(it.idSerial)
                }
                uiThread {
                    setRefreshing(false)
                    loadNextPage()
                }
            }

        }
    }

    /**
     * Walks rows from the end of the list backwards, at most five per call. With 12 rows: offset 0
     * gives indices 11..7, offset 5 gives 6..2, and offset 10 gives 1..0 because start clamps to 0.
     */
    private fun loadNextPage() {
        doAsync {
            val pageSize = 5
            val start = if ((videoNames.size - offset - pageSize) > 0) (videoNames.size - offset - pageSize) else 0
            for (i in (videoNames.size - offset - 1) downTo start) {
                offset++
                val image = AppHelper.buildUrl(path = "oblojka/" + serialIds[i], pref = "cdn")
                // Each row posts its own UI block, and i is a fresh value per iteration, so each
                // block reads its own row.
                uiThread {
                    addVideo(serialIds[i].toString(), videoNames[i], image, videoUrls[i], false, false)
                }
            }
            // Posted after all item blocks, so loading is cleared only once this page is queued,
            // letting the scroll listener ask for the next one.
            uiThread {
                if (view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility == View.VISIBLE)
                    view?.findViewById<LinearLayout>(ViewIds.loadingLayout)!!.visibility = View.GONE
                adapter.notifyDataSetChanged()
                loading = false
            }
        }
    }

    /**
     * While a load runs, only the spinner is stopped; otherwise offset and all four lists are
     * reset before the database is read again.
     */
    override fun onRefresh() {
        if (!loading) {
            loading = true
            offset = 0
            videos.clear()
            videoNames.clear()
            serialIds.clear()
            videoUrls.clear()
            adapter.notifyDataSetChanged()
            loadOfflineVideos()
        } else {
            setRefreshing(false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.list_video_fragment, container, false)
        // Kept for later use by the background loads and the click listeners.
        ctx = requireContext()
        // Set here so the scroll listener cannot page before the first database read finishes.
        loading = true
        videoUrls.clear()
        videos.clear()
        videoNames.clear()
        serialIds.clear()
        offset = 0
        return v
    }

    companion object {}

    override fun onResume() {
        super.onResume()
        // Returning to the screen reloads the list only when the sort setting is on.
        if (AppSettings.isOfflineVideoSorted)
            onRefresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
        requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeResources(R.color.colorOrangePrimary)
        // A value of 1 switches the grid to one stretched column.
        if (AppSettings.listSerials == 1) {
            requireView().findViewById<GridView>(ViewIds.gridView).stretchMode = GridView.STRETCH_COLUMN_WIDTH
            requireView().findViewById<GridView>(ViewIds.gridView).numColumns = 1
        }
        adapter = FilmListAdapter.create(ctx, videos, false)
        requireView().findViewById<GridView>(ViewIds.gridView).setAdapter(adapter)
        // Theme index 0 picks the light selector drawable.
        if (AppSettings.themeIndex == 0)
            requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r_light)
        else
            requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r)
        requireView().findViewById<GridView>(ViewIds.gridView).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // True when the last item is on screen: first 6, visible 4, total 10 gives 6 + 4
                // == 10.
                val loadMore = visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount

                if (loadMore && hasMoreItems() && !loading) {
                    loading = true
                    loadNextPage()
                }
            }
        })
        // The position indexes videos directly because the adapter was built over that list.
        requireView().findViewById<GridView>(ViewIds.gridView).setOnItemClickListener { _, _, i, _ ->
            ctx.startActivity(OfflinePlayerActivity.createIntent(ctx, videos[i].data, videos[i].title))
        }
        // Returning true consumes the long press so no click follows it.
        requireView().findViewById<GridView>(ViewIds.gridView).setOnItemLongClickListener { _, _, i, _ ->
            AppHelper.showConfirmDialog(ctx, R.string.delete_video_offline, positiveFunction = {
                if (AppHelper.isNetworkAvailable(ctx)) {
                    // The download service is started with its init action before the download is
                    // removed.
                    requireActivity().startService(
                            Intent(requireActivity(), DemoDownloadService::class.java)
                                    .setAction("com.google.android.exoplayer.downloadService.action.INIT"))

                    ctx.database.use {
                        // Removes the download by its URI, deletes the row with the same url, then
                        // reloads the list.
                        DownloadManagerHelper.getInstance(ctx).removeDownload(Uri.parse(videos[i].data))
                        delete("OfflineVideo", " url = ? ", arrayOf(videos[i].data))
                        onRefresh()
                    }
                } else {
                    val toast = Toast.makeText(requireActivity(), R.string.join_in_network, Toast.LENGTH_SHORT)
                    toast.show()
                }
            })
            true
        }
        // First load; loading was already set in onCreateView, so scrolling waits for it.
        loadOfflineVideos()
    }


}
