/*
 * Base fragment that shows films in a GridView and adds them page by page as the user scrolls.
 * Subclasses fill the parallel lists urlPages, namePages, favPages, newPages and countEpisodes in
 * loadData, and track reloads through setReloadNeeded. loadMore turns up to five unread entries,
 * taken from the end of those lists, into FilmInfo items on a background thread and posts each one
 * to the UI thread. The loading flag stops loads from overlapping: it is set when the view is
 * created, on refresh and when a scroll reaches the bottom, and cleared when loadMore finishes or
 * when a refresh finds no network.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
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
import com.obvenia.xakerd.season2hit.ListCallbacks
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.adapter.FilmListAdapter
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread
import spencerstudios.com.bungeelib.Bungee

abstract class VideoListFragment( val singleMode: Boolean = false): Fragment(), SwipeRefreshLayout.OnRefreshListener,FinishListener , ItemCheckListener {

	companion object
	/**
	 * While true, bottom-of-list scrolls and refreshes do not start another load.
	 */
	private var loading = false
	/**
	 * Entries already turned into items; the next unread entry is at index namePages.size -
	 * loadedCount - 1.
	 */
	private var loadedCount = 0
	/**
	 * Index i in each of these lists describes the same entry, so subclasses must add to all of
	 * them together.
	 */
	protected val urlPages = ArrayList<String>()
	protected val namePages = ArrayList<String>()
	protected val favPages = ArrayList<Boolean>()
	protected val countEpisodes = ArrayList<Int>()
	protected val newPages = ArrayList<Boolean>()
	protected var items = ArrayList<FilmInfo>()
	protected lateinit var adapter: FilmListAdapter
	protected lateinit var ctx: Context


	protected abstract fun setReloadNeeded(reload: Boolean)

	protected abstract fun loadData()

	/**
	 * True while some entries of namePages have not yet been turned into items.
	 */
	private fun hasMorePages(): Boolean {
		return loadedCount != namePages.size
	}


	/**
	 * Treats any active network as available and does not check whether it is actually connected.
	 */
	private fun isNetworkAvailable(): Boolean {
		val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val networkInfo = manager.activeNetworkInfo
		return networkInfo != null
	}

	/**
	 * In singleMode it shows a LoadingDialog that cannot be cancelled, loads the item's serial
	 * data, then opens the player for a serial or the film page otherwise. Outside singleMode it
	 * opens the film page directly. Every start goes through ListCallbacks.runWhenReady, so the
	 * host activity must implement ListCallbacks.
	 */
	private fun onItemClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long) {
		if (singleMode) {
			LoadingDialog(ctx).apply {
				setDialogCancelable(false)
				setDialogCanceledOnTouchOutside(false)
				showDialog()
			}.also {
				AppHelper.loadSerialData(items[position].idSerial, items[position].data, ctx, it) { isSerial, videoNum, isHd, videoId, idSerial, translate, nameFilm ->
					if (isSerial) {
						(requireActivity() as ListCallbacks).runWhenReady {
							startActivity(PlayerActivity.createIntent(ctx, videoNum, isHd, videoId.toLong(), idSerial, translate, nameFilm))
							// Marks the list for a reload after the player has been opened.
							setReloadNeeded(true)
						}
					} else {
						(requireActivity() as ListCallbacks).runWhenReady {
							startActivity(PageFilmActivity.createIntent(ctx, items[position].data, items[position].title, true, items[position].isNew))
							Bungee.slideLeft(activity)
						}
					}
				}
			}
		} else {
			(requireActivity() as ListCallbacks).runWhenReady {
				startActivity(PageFilmActivity.createIntent(ctx, items[position].data, items[position].title, true, items[position].isNew))
				Bungee.slideLeft(activity)
			}
		}
	}

	/**
	 * Appends to items, the same list the adapter reads, so notifyDataSetChanged is enough to show
	 * the new film. It touches views, so loadMore posts it to the UI thread.
	 */
	private fun addFilmAndRefresh(title: String, image: String, dataFilm: String, isFavorite: Boolean, isNew: Boolean, countEp: Int) {
        items.add(FilmInfo(title, dataFilm, image, isFavorite, isNew = isNew, countEpisodes = countEp))
		val loadingLayout = view?.findViewById<LinearLayout>(ViewIds.loadingLayout)
		if (loadingLayout != null) {
			// The progress view goes away once the first film arrives.
			if (loadingLayout.visibility == View.VISIBLE) loadingLayout.visibility = View.GONE
		}
		adapter.notifyDataSetChanged()
	}

	/**
	 * Does nothing if the fragment's view is gone.
	 */
	protected fun setRefreshing(refreshing: Boolean) {
		view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = refreshing
	}

	override fun onResume() {
		super.onResume()
		onFinished()
	}
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
		requireView().findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setColorSchemeResources(R.color.colorOrangePrimary)
		// A listSerials setting of 1 turns the grid into a one-column list with a stretched
		// column.
		if (AppSettings.listSerials == 1) {
			requireView().findViewById<GridView>(ViewIds.gridView).stretchMode = GridView.STRETCH_COLUMN_WIDTH
			requireView().findViewById<GridView>(ViewIds.gridView).numColumns = 1
		}
        // The adapter wraps items itself, so later additions show after notifyDataSetChanged
        // without creating a new adapter.
        adapter = FilmListAdapter.create(ctx, items, showFavorite = true)
        requireView().findViewById<GridView>(ViewIds.gridView).adapter = adapter
		if (AppSettings.themeIndex == 0) {
			requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r_light)
		} else {
			requireView().findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r)
		}
        requireView().findViewById<GridView>(ViewIds.gridView).setOnScrollListener(object : AbsListView.OnScrollListener {
			override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}

			override fun onScroll(absListView: AbsListView, firstVisible: Int, visibleCount: Int, totalCount: Int) {
				// For example, with rows 10 to 19 visible out of 20, firstVisible 10 plus
				// visibleCount 10 equals totalCount 20, so the last row is on screen and a load
				// starts if pages remain and none is running. The visibleCount > 0 check skips
				// callbacks made before layout.
				if (visibleCount > 0 && firstVisible + visibleCount == totalCount && hasMorePages() && !loading) {
					loading = true
					loadMore()
				}
			}
		})
        requireView().findViewById<GridView>(ViewIds.gridView).setOnItemClickListener { parent, view, i, l ->
			onItemClick(parent, view, i, l)
		}
		// Runs last, so the adapter and the listeners are in place before the subclass starts
		// loading.
		loadData()
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.list_video_fragment, container, false)
		// ctx must be set before setReloadNeeded runs and before onViewCreated builds the adapter.
		ctx = requireContext()
		// Blocks scroll-triggered loads until the first load finishes, and every list is reset for
		// a fresh view.
		loading = true
		urlPages.clear()
		items.clear()
		namePages.clear()
		favPages.clear()
		countEpisodes.clear()
		newPages.clear()
		loadedCount = 0
		setReloadNeeded(false)
		return view
	}

	/**
	 * If a load is already running, it only stops the refresh spinner.
	 */
	override fun onRefresh() {
		if (!loading) {
			loading = true
			loadedCount = 0
			favPages.clear()
			countEpisodes.clear()
			newPages.clear()
			namePages.clear()
			urlPages.clear()
			items.clear()
			// Empties the grid at once, before any new data arrives.
			adapter.notifyDataSetChanged()
			// Without a network it shows a short toast, clears loading and stops the spinner,
			// leaving the list empty.
			if (isNetworkAvailable()) {
				loadData()
			} else {
                Toast.makeText(requireActivity(), "\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0438\u0442\u0435\u0441\u044c \u043a \u0441\u0435\u0442\u0438", Toast.LENGTH_SHORT).show()
				loading = false
				setRefreshing(false)
			}
		} else {
			setRefreshing(false)
		}
	}

	/**
	 * For example, with 12 entries, the first call uses startLoad 12-0-5=7 and loads indices 11
	 * down to 7, the second loads 6 down to 2, and the third gets a negative start, clamps it to 0
	 * and loads 1 and 0. loadedCount then reaches 12 and hasMorePages turns false.
	 */
	protected fun loadMore() {
		doAsync {
			// pages are consumed from the end of the lists, at most five per call
			val startLoad = if (namePages.size - loadedCount - 5 > 0) namePages.size - loadedCount - 5 else 0
			for (i in namePages.size - loadedCount - 1 downTo startLoad) {
				loadedCount++
				val split = urlPages[i].split("-")
				val url = AppHelper.buildUrl(path = "oblojka/" + split[1], pref = "cdn")
				// Each film gets its own post, so films appear one by one as they are processed.
				supportFragmentUiThread {
					addFilmAndRefresh(namePages[i], url, urlPages[i], favPages[i], newPages[i], countEpisodes[i])
				}
			}
			// Queued after the per-film posts, so loading is cleared only after those films have
			// been added.
			supportFragmentUiThread {
				val loadingLayout = view?.findViewById<LinearLayout>(ViewIds.loadingLayout)
				if (loadingLayout != null && loadingLayout.visibility == View.VISIBLE) {
					loadingLayout.visibility = View.GONE
				}
				adapter.notifyDataSetChanged()
				loading = false
			}
		}
	}
}
