/*
 * Shows a paged grid of series fetched from the site, in one of three modes set by the
 * "numberTask" argument. Mode 0 reads the update feed: RSS parsed as XML, or an HTML page when
 * noAnime is set. Mode 1 posts filter form values and mode 2 runs a search. Each request runs off
 * the UI thread with doAsync and fills the parallel lists ids, titles and favorites, and
 * loadItemsTask then turns up to five entries at a time, starting at pageIndex, into FilmInfo rows
 * appended to films, which the adapter shows. Reaching the end of the grid loads the next five,
 * pull-to-refresh (mode 0 only) clears every list and repeats the request, and isLoading keeps
 * these loads from overlapping.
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
import com.obvenia.xakerd.season2hit.ListCallbacks
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.adapter.FilmListAdapter
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import khttp.get
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread
import org.jsoup.Jsoup
import spencerstudios.com.bungeelib.Bungee
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import java.io.StringReader
import java.util.concurrent.Future
import javax.xml.parsers.DocumentBuilderFactory

/**
 * Serves as its own swipe refresh listener and as the ItemCheckListener that keeps the stars of
 * shown rows in step with favorite changes.
 */
class ListVideoFragment : Fragment(),
    SwipeRefreshLayout.OnRefreshListener,
    ItemCheckListener {

    private lateinit var adapter: FilmListAdapter
    /**
     * Item elements of the parsed RSS feed; stays null in the other modes, which makes hasMore
     * report true there.
     */
    private var nodeList: NodeList? = null
    /**
     * 0 is the update feed, 1 filter, 2 search; read in onCreateView and used to pick the request,
     * the paging source and whether refresh and stars apply.
     */
    private var taskNumber: Int = 0
    /**
     * Index of the next entry loadItemsTask turns into a row; it advances once per entry, so it
     * also counts entries handled since the last reset.
     */
    private var pageIndex: Int = 0
    private lateinit var hostContext: Context
    /**
     * Current CDATA match in the raw feed text; each RSS item takes its title from it and then
     * advances it, so it walks the feed in step with pageIndex.
     */
    private var matchResult: MatchResult? = null
    /**
     * Starts true so scrolling cannot start a page load before the first request has filled the
     * lists.
     */
    private var isLoading = true

    /**
     * titles, favorites and ids are parallel: entry i of each belongs to the same series, so every
     * entry must be added to all three in the same order.
     */
    private val titles = ArrayList<String>()
    private val favorites = ArrayList<Boolean>()
    private val ids = ArrayList<String>()

    private var films = ArrayList<FilmInfo>()
    /**
     * Serial ids shown since the last reset, used to drop repeats when noRepeatUpdate is set.
     */
    private val seenIds = HashSet<String>()

    companion object Factory {
        // Mode 0, the update feed, the only mode with refresh and favorite lookups.
        fun newInstance(): ListVideoFragment {
            return ListVideoFragment().apply {
                arguments = Bundle().apply {
                    putInt("numberTask", 0)
                }
            }
        }
        // Mode 2; with url the page at that path is fetched as is, otherwise query is sent as the
        // q parameter of the search path.
        fun newSearchInstance(query: String, url: String?): ListVideoFragment {
            return ListVideoFragment().apply {
                arguments = Bundle().apply {
                    putInt("numberTask", 2)
                    putString("query", query)
                    url?.let { putString("url", it) }
                }
            }
        }
        // Mode 1; the two lists are paired by index into form fields, so filterValues needs at
        // least as many entries as filterNames.
        fun newFilterInstance(filterNames: ArrayList<String>, filterValues: ArrayList<String>): ListVideoFragment {
            return ListVideoFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("filterNames", filterNames)
                    putStringArrayList("filterValues", filterValues)
                    putInt("numberTask", 1)
                }
            }
        }
    }

    /**
     * Returns the first direct text child of node, e.g. <link>abc</link> gives abc; null,
     * childless or text-less nodes give an empty string, so callers never get null.
     */
    private fun getNodeText(node: Node?): String {
        if (node == null || !node.hasChildNodes()) return ""

        var child = node.firstChild
        while (child != null) {
            if (child.nodeType == Node.TEXT_NODE) {
                return child.nodeValue
            }
            child = child.nextSibling
        }
        return ""
    }

    /**
     * True while nodeList is null (HTML, filter and search modes, or before the feed arrives),
     * otherwise only while feed items remain past pageIndex.
     */
    private fun hasMore() = nodeList.let { it == null || pageIndex < it.length }
    private fun setRefreshing(refreshing: Boolean) {
        view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.isRefreshing = refreshing
    }

    /**
     * A request that throws (no network, a page of another layout) ends the load as a failed
     * answer does.
     */
    private val onRequestFailed: (Throwable) -> Unit = {
        activity?.runOnUiThread {
            // This handler runs for any exception thrown in the doAsync blocks that pass it; the
            // work is posted to the UI thread, and once the fragment is detached the toast is
            // skipped but the load state is still reset.
            if (isAdded) Toast.makeText(requireActivity(), "Подключитесь к сети", Toast.LENGTH_SHORT).show()
            // Clearing isLoading lets a later scroll or refresh try again.
            isLoading = false
            setRefreshing(false)
            view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility = View.GONE
        }
    }

    private fun requestFilterTask() {
        Log.i("ListVideoFragment->", "requestFilterTask")
        val filterNames = arguments!!.getStringArrayList("filterNames")
        val filterValues = arguments!!.getStringArrayList("filterValues")

        doAsync(onRequestFailed) {
            // Pairs names and values by index into form data; a repeated name keeps only its last
            // value.
            val forms = mapOf(*Array(filterNames!!.size) { filterNames[it] to filterValues!![it] })
            val url = AppHelper.buildUrl(
                path = getUrlFromC("index.php", AppSettings.isSwipeEnabled))
            val response = get(url, data = forms)
            // On success each link's href minus its first character becomes an id and its text a
            // title; stars are not looked up in this mode and start false.
            if (response.statusCode == 200) {
                val doc = Jsoup.parse(response.text)
                for (e in doc.select("a[href]")) {
                    ids.add(e.attr("href").substring(1))
                    titles.add(e.text())
                    favorites.add(false)
                }
                uiThread {
                    loadItemsTask()
                    setRefreshing(false)
                }
            } else {
                uiThread {
                    Toast.makeText(requireActivity(), "Подключитесь к сети", Toast.LENGTH_SHORT).show()
                    setRefreshing(false)
                }
            }
        }
    }

    private fun requestSearchTask() {
        Log.i("ListVideoFragment->", "requestSearchTask")
        val query = arguments!!.getString("query")

        doAsync(onRequestFailed) {
            // A stored url takes priority over the query.
            val response = if (arguments!!.containsKey("url")) {
                val url = AppHelper.buildUrl(path = arguments!!.getString("url")!!)
                get(url)
            } else {
                val url = AppHelper.buildUrl(
                    path = getUrlFromC("search", AppSettings.isSwipeEnabled))
                get(url, params = mapOf("q" to query!!))
            }

            if (response.statusCode == 200) {
                val doc = Jsoup.parse(response.text)
                for (e in doc.select("div.pgs-search-info")) {
                    // Each result block gives its first link; a block without one throws, which
                    // goes to onRequestFailed.
                    val element = e.select("a[href]").first()!!
                    ids.add(element.attr("href").substring(1))
                    titles.add(element.text())
                    favorites.add(false)
                }
            } else {
                // A failed search still falls through to loadItemsTask, which finds no ids and
                // shows the empty layout.
                Log.i("ListVideoFragment->","requestSearchTask status code ${response.statusCode}")
            }

            uiThread {
                loadItemsTask()
                setRefreshing(false)
            }
        }
    }

    /**
     * Mode 0 request; refills ids and titles (HTML) or nodeList and matchResult (RSS), then starts
     * the first page.
     */
    private fun runUpdateTask(): Future<Unit> = doAsync(onRequestFailed) {
        Log.i("ListVideoFragment->", "requestUpdateTask")
        val appSettings = AppSettings
        val response =
            if (appSettings.noAnime) {
                val url = AppHelper.buildUrl(
                    path = getUrlFromC("", appSettings.isSwipeEnabled))
                get(url, headers = mapOf("Cookie" to "svid1=${appSettings.appSvid1}"))
            } else {
                val url = AppHelper.buildUrl(
                    path = getUrlFromC("rss.php", appSettings.isSwipeEnabled))
                get(url)
            }
        if (response.statusCode == 200) {
            // HTML mode: every link in the content-wrap block becomes an id and title pair, with
            // stars added later in loadItemsTask; a page without that block throws into
            // onRequestFailed.
            if (appSettings.noAnime) {
                val doc = Jsoup.parse(response.text)
                val content = doc.selectFirst("div[class=content-wrap]")
                for (e in content!!.select("a")) {
                    ids.add(e.attr("href").substring(1))
                    titles.add(e.text())
                }
            } else {
                // RSS mode: the text is parsed as XML and its item elements kept in nodeList for
                // paging.
                val inputSource = InputSource().apply {
                    characterStream = StringReader(response.text)
                }
                val builderFactory = DocumentBuilderFactory.newInstance()
                val documentBuilder = builderFactory.newDocumentBuilder()
                // never load external entities from the downloaded feed
                documentBuilder.setEntityResolver { _, _ -> InputSource(StringReader("")) }
                val document = documentBuilder.parse(inputSource)
                nodeList = document.getElementsByTagName("item")
                // Matches CDATA plus the following non-] characters; the first match is dropped,
                // and each later one gives one item's title, e.g. CDATA[Title becomes Title after
                // substring(6) removes CDATA[.
                matchResult = Regex("(CDATA)([^]])*").find(response.text)
                matchResult = matchResult!!.next()
            }
            uiThread {
                loadItemsTask()
                setRefreshing(false)
            }
        }
        // Non-200 answers end the load here instead of in loadItemsTask.
        if (response.statusCode != 200) {
            uiThread {
                Toast.makeText(
                    requireActivity(),
                    "Подключитесь к сети",
                    Toast.LENGTH_SHORT
                ).show()
                isLoading = false
                setRefreshing(false)
                view?.findViewById<LinearLayout>(ViewIds.loadingLayout)?.visibility = View.GONE
            }
        }
    }

    /**
     * Turns entries from pageIndex on, at most five per call, into FilmInfo rows on a worker
     * thread, posts each row to the UI thread and clears isLoading at the end.
     */
    private fun loadItemsTask(): Future<Unit> = doAsync {
        // Feed mode counts nodeList items, since ids only grows as items are read below; the other
        // modes count the ids their request filled.
        var size = if (taskNumber == 0 && !AppSettings.noAnime) {
            nodeList!!.length
        } else {
            ids.size
        }

        // With no entries at all the spinner and grid are hidden and the empty layout shown; the
        // loop below then does nothing.
        if (size == 0) {
            uiThread {
                val loading = view?.findViewById<LinearLayout>(ViewIds.loadingLayout)
                if (loading != null) {
                    if (loading.visibility == View.VISIBLE) {
                        loading.visibility = View.GONE
                    }
                }
                view?.findViewById<RelativeLayout>(ViewIds.emptyLayout)?.visibility =
                    View.VISIBLE
                view?.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)?.visibility =
                    View.GONE
            }
        }

        // Caps a page at five entries, e.g. size 12 and pageIndex 10 loads entries 10 and 11,
        // while pageIndex 0 loads 0 to 4.
        if (size > pageIndex + 5)
            size = pageIndex + 5
        // Favorite lookups query the Favorite table inside one database use block.
        hostContext.database.use {
            for (i in pageIndex until size) {
                pageIndex++
                if (taskNumber == 0 && !AppSettings.noAnime) {
                    // pageIndex was just incremented, so pageIndex - 1 equals i here.
                    val node = nodeList!!.item(pageIndex - 1) as Element
                    val link = getElementText(node, "link")
                    // Keeps the link from serial on, e.g. a link ending serial-123-name gives id
                    // serial-123-name, and its second dash-separated part, 123, is the idSerial.
                    ids.add(link.substring(link.indexOf("serial")))
                    // A fixed title keeps titles parallel to ids; the title shown comes from
                    // matchResult.
                    titles.add("Сериал")
                    // A star is true when the Favorite table has a row with this idSerial.
                    if (AppSettings.favoriteChangeInList) {
                        select("Favorite").whereSimple(
                            "idSerial = ?", ids.last().split("-")[1]
                        ).exec { favorites.add(count > 0) }
                    } else {
                        favorites.add(false)
                    }
                    val idSerial = ids[i].split("-")[1]
                    // add returns false for an id seen before, so with noRepeatUpdate a repeat is
                    // skipped; without it every item is shown.
                    if (seenIds.add(idSerial) || !AppSettings.noRepeatUpdate) {
                        val title = matchResult!!.value.substring(6)
                        val href = ids[i]
                        // The third FilmInfo value is built from idSerial with the cdn prefix.
                        val url = AppHelper.buildUrl(path = "oblojka/$idSerial", pref = "cdn")
                        val star = favorites[i]
                        // The posted block uses the values captured just above, not the shared
                        // lists this thread keeps changing.
                        uiThread {
                            films.add(FilmInfo(title, href, url, star))
                            adapter.notifyDataSetChanged()
                            val loading = view?.findViewById<LinearLayout>(ViewIds.loadingLayout)
                            if (loading != null) {
                                if (loading.visibility == View.VISIBLE) {
                                    loading.visibility = View.GONE
                                }
                            }
                        }
                    }
                    // Advanced even for skipped repeats so the next title belongs to the next
                    // item.
                    matchResult = matchResult!!.next()
                } else {
                    val idSerial = ids[i].split("-")[1]
                    // Only HTML update mode looks up stars here; filter and search added theirs
                    // during the request.
                    if (taskNumber == 0) {
                        if (AppSettings.favoriteChangeInList) {
                            select("Favorite").whereSimple(
                                "idSerial = ?", idSerial
                            ).exec { favorites.add(count > 0) }
                        } else {
                            favorites.add(false)
                        }
                    }
                    val href = ids[i]
                    val url = AppHelper.buildUrl(path = "oblojka/$idSerial", pref = "cdn")
                    val title = titles[i]
                    val star = favorites[i]
                    uiThread {
                        films.add(FilmInfo(title, href, url, star))
                        adapter.notifyDataSetChanged()
                        val loading = view?.findViewById<LinearLayout>(ViewIds.loadingLayout)
                        if (loading != null) {
                            if (loading.visibility == View.VISIBLE) {
                                loading.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
        // Set on the worker thread after the loop, while posted row updates may still be pending
        // on the UI thread.
        isLoading = false
    }

    private fun getElementText(element: Element, tag: String) =
        getNodeText(element.getElementsByTagName(tag).item(0))

    /**
     * Implemented in native code through JNI; returns the path used for the named page and takes
     * the swipe setting as input.
     */
    private external fun getUrlFromC(path: String, isSwipe: Boolean): String

    /**
     * Updates the star on every shown row with this idSerial, only in update mode and while
     * attached.
     */
    override fun onItemChecked(idSerial: String, value: Boolean) {
        Log.i("ListVideoFragment->", "updateFavorite")
        if (isAdded && taskNumber == 0) {
            for (film in films) {
                if (film.idSerial == idSerial) {
                    film.isStar = value
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * While a load runs only the spinner is stopped; otherwise all lists, seen ids and the page
     * position are reset before the feed is requested again.
     */
    override fun onRefresh() {
        if (!isLoading) {
            isLoading = true
            titles.clear()
            pageIndex = 0
            films.clear()
            favorites.clear()
            ids.clear()
            seenIds.clear()
            adapter.notifyDataSetChanged()
            runUpdateTask()
        } else {
            setRefreshing(false)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.list_video_fragment, container, false
        )
        // Held for the database and adapter calls made from worker and UI code.
        hostContext = requireContext()
        // A recreated view starts from empty lists and page 0.
        pageIndex = 0
        isLoading = true
        titles.clear()
        ids.clear()
        favorites.clear()
        seenIds.clear()
        films.clear()

        // A missing numberTask reads as 0, the update mode.
        taskNumber = arguments!!.getInt("numberTask")
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Pull-to-refresh works only in update mode; other modes disable the layout.
        if (taskNumber == 0) {
            view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).setOnRefreshListener(this)
            view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout)
                .setColorSchemeResources(R.color.colorOrangePrimary)
        } else {
            view.findViewById<SwipeRefreshLayout>(ViewIds.swipeRefreshLayout).isEnabled = false
        }
        // listSerials 1 shows a single stretched column.
        if (AppSettings.listSerials == 1) {
            view.findViewById<GridView>(ViewIds.gridView).stretchMode =
                GridView.STRETCH_COLUMN_WIDTH
            view.findViewById<GridView>(ViewIds.gridView).numColumns = 1
        }

        // The adapter shares films, so rows added in loadItemsTask appear after
        // notifyDataSetChanged.
        adapter = FilmListAdapter.create(hostContext, films, taskNumber == 0)
        view.findViewById<GridView>(ViewIds.gridView).adapter = adapter
        view.findViewById<GridView>(ViewIds.gridView)
            .setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScroll(
                    absListView: AbsListView,
                    firstVisibleItem: Int,
                    visibleItemCount: Int,
                    totalItemCount: Int
                ) {
                    // Loads the next page once the last item is on screen, entries remain and no
                    // load is running.
                    if (visibleItemCount > 0 && (firstVisibleItem + visibleItemCount) == totalItemCount && hasMore() && !isLoading) {
                        isLoading = true
                        loadItemsTask()
                    }
                }

                override fun onScrollStateChanged(absListView: AbsListView, i: Int) {}
            })
        if (AppSettings.themeIndex == 0) {
            view.findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r_light)
        } else {
            view.findViewById<GridView>(ViewIds.gridView).setSelector(R.drawable.background_r)
        }
        // If the activity implements ListCallbacks the page opens once it calls back through
        // runWhenReady, otherwise right away; both use a slide-left transition.
        view.findViewById<GridView>(ViewIds.gridView)
            .setOnItemClickListener { _, _, position, _ ->
                if (requireActivity() is ListCallbacks) {
                    (requireActivity() as ListCallbacks).runWhenReady {
                        startActivity(PageFilmActivity.createIntent(
                            hostContext, films[position].data, films[position].title, true
                        ))
                        Bungee.slideLeft(activity)
                    }
                } else {
                    startActivity(PageFilmActivity.createIntent(
                        hostContext, films[position].data, films[position].title, true
                    ))
                    Bungee.slideLeft(activity)
                }
            }

        // Starts the first request for the mode; any other value starts none.
        when (taskNumber) {
            0 -> runUpdateTask()
            1 -> requestFilterTask()
            2 -> requestSearchTask()
        }
    }

}
