/*
 * Fills a Leanback ArrayObjectAdapter with FilmInfo cards fetched from the network, using one of
 * three loaders chosen by the source number. Source 0 reads a feed (RSS XML, or an HTML page when
 * AppSettings.noAnime is set), source 1 posts category filters to index.php, and source 2 runs a
 * text search or fetches a given url. Each loader runs in doAsync, stores links and titles in
 * parallel lists, and then posts loadEpisodes to the UI thread, which adds cards five at a time.
 * reload places a trailing BoolOption row, and addEpisodeCard removes it before appending a card.
 * The loading flag and loadedCount let loadMore page through the already fetched entries without a
 * new request.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.fragment.AdvancedSearchFragment
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.util.AppHelper
import java.io.StringReader
import java.util.concurrent.Future
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource

/**
 * source selects the loader in reload (0, 1 or 2; any other value loads nothing). type picks
 * filterKeys and filterValues in init and is shown by the CategoryData header unless hideHeader is
 * set. query is used only when url is empty.
 */
class MainEpisodeAdapter(
    ctx: Context,
    adapter: ArrayObjectAdapter,
    private val source: Int,
    private val type: ContentCategory = ContentCategory.UPDATE,
    var query: String = "",
    val url: String = "",
    hideHeader: Boolean = false
) :
    BaseListAdapter(ctx, adapter, hideHeader), ItemCheckListener, FinishListener, StringListener {
    /**
     * Parsed item elements of the RSS feed. They are set only on the source 0 path without
     * noAnime, and loadMore stops paging at their length.
     */
    private var rssItems: NodeList? = null
    /**
     * Number of entries already turned into cards. loadEpisodes resumes from it and advances it by
     * one per entry, and reset sets it back to 0.
     */
    private var loadedCount: Int = 0
    /**
     * Steps through the CDATA runs of the raw feed text in step with rssItems; each match supplies
     * the title of one card.
     */
    private var matcher: MatchResult? = null
    /**
     * filterKeys and filterValues are parallel lists: entry n of each forms one form field posted
     * by loadIndex.
     */
    val filterKeys: ArrayList<String>
    val filterValues: ArrayList<String>

    /**
     * hrefs, titles and favorites are read by the same index i in loadEpisodes, so each must hold
     * an entry for every index below end.
     */
    private val hrefs = ArrayList<String>()
    private val titles = ArrayList<String>()
    private val favorites = ArrayList<Boolean>()
    /**
     * Serial ids already shown. When AppSettings.noRepeatUpdate is set, a feed entry whose id is
     * already here gets no card.
     */
    private val seenSerials = HashSet<String>()
    /**
     * True while a batch is being built. loadMore starts loadEpisodes only when this is false, so
     * a new batch is not started while one is pending.
     */
    private var loading: Boolean = true

    /**
     * Builds the form fields for each category. For example, POPULAR yields only
     * filter[sortTo][]=view, while HD adds filter[hd]=yes to the same sort.
     */
    init {
        when (type) {
            ContentCategory.HD -> {
                filterKeys = arrayListOf(
                    "filter[sortTo][]",
                    "filter[hd]"
                )
                filterValues = arrayListOf(
                    "view",
                    "yes"
                )
            }

            ContentCategory.SOON -> {
                filterKeys = arrayListOf(
                    "filter[sortTo][]",
                    "filter[exp]"
                )
                filterValues = arrayListOf(
                    "newest",
                    "yes"
                )
            }

            ContentCategory.POPULAR -> {
                filterKeys = arrayListOf(
                    "filter[sortTo][]"
                )
                filterValues = arrayListOf(
                    "view"
                )
            }

            ContentCategory.NEWEST -> {
                filterKeys = arrayListOf(
                    "filter[sortTo][]"
                )
                filterValues = arrayListOf(
                    "newest"
                )
            }

            // Rebuilds the fields from the saved advanced search choices, where -1 (or 0 for
            // region) means not chosen. Each stored int indexes a table in AdvancedSearchFragment.
            ContentCategory.ADVANCED_SEARCH -> {
                filterKeys = arrayListOf()
                filterValues = arrayListOf()
                val data = ctx.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)
                val sort = data.getInt("extra_sort", 0)
                val translate = data.getInt("extra_translate", -1)
                val country = data.getInt("extra_country", -1)
                val genre = data.getInt("extra_genre", -1)
                val region = data.getInt("extra_region", 0)
                val hd = data.getBoolean("extra_hd", false)
                val subtitle = data.getBoolean("extra_sub", false)

                if (genre != -1) {
                    filterValues.add(AdvancedSearchFragment.genreCodes[genre])
                    filterKeys.add("filter[quotG][]")
                }
                // sort defaults to 0, not -1, so a sort field is added even when nothing was
                // saved.
                if (sort != -1) {
                    filterValues.add(AdvancedSearchFragment.sortKeys[sort])
                    filterKeys.add("filter[sortTo][]")
                }
                if (translate != -1) {
                    filterValues.add(AdvancedSearchFragment.translations[translate])
                    filterKeys.add("filter[quotT][]")
                }
                if (country != -1) {
                    filterValues.add(AdvancedSearchFragment.countries[country])
                    filterKeys.add("filter[quotC][]")
                }
                if (hd) {
                    filterValues.add("yes")
                    filterKeys.add("filter[hd]")
                }
                if (subtitle) {
                    filterValues.add("yes")
                    filterKeys.add("filter[sub]")
                }
                if (region != 0) {
                    filterValues.add(AdvancedSearchFragment.regionCodes[region])
                    filterKeys.add("filter[only]")
                }
            }

            else -> {
                // Other categories post no filter fields.
                filterKeys = arrayListOf()
                filterValues = arrayListOf()
            }
        }
    }

    /**
     * Native method returning the path for the given request kind; its result is passed to
     * AppHelper.buildUrl.
     */
    external fun getUrlFromC(urlType: String, swipe: Boolean): String

    /**
     * A non-empty url is fetched as is; otherwise the search path is queried with q=query. Each
     * div.pgs-search-info block adds its first link with the leading character of its href cut
     * off, its text, and a false star flag.
     */
    private fun loadSearch(): Future<Unit> {
        return doAsync {
            val response = if (url.isNotEmpty()) {
                khttp.get(
                    AppHelper.buildUrl(path = url)
                )
            } else {
                khttp.get(
                    AppHelper.buildUrl(path = getUrlFromC("search", AppSettings.isSwipeEnabled)),
                    params = mapOf("q" to query)
                )
            }

            if (response.statusCode == 200) {
                val doc = org.jsoup.Jsoup.parse(response.text)
                val searchItems = doc.select("div.pgs-search-info")
                for (i in searchItems.indices) {
                    val item = searchItems[i].select("a[href]").first()!!
                    val link = item.attr("href")
                    hrefs.add(link.substring(1))
                    titles.add(item.text())
                    favorites.add(false)
                }
                // loadEpisodes is posted to the UI thread, and it starts its own background task
                // from there.
                context.runOnUiThread {
                    loadEpisodes()
                }
            } else {
                context.runOnUiThread {
                    Toast.makeText(context, "Подключитесь к сети", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * With AppSettings.noAnime, the site root is fetched with the svid1 cookie and every link
     * inside div.content-wrap is taken. Otherwise rss.php is parsed as XML.
     */
    private fun loadFeed(): Future<Unit> {
        return doAsync {
            val response = if (AppSettings.noAnime) {
                khttp.get(
                    AppHelper.buildUrl(path = ""),
                    headers = mapOf("Cookie" to "svid1=" + AppSettings.appSvid1)
                )
            } else {
                khttp.get(AppHelper.buildUrl(path = "rss.php"))
            }
            if (AppSettings.noAnime) {
                if (response.statusCode == 200) {
                    val doc = org.jsoup.Jsoup.parse(response.text)
                    val items = doc.selectFirst("div[class=content-wrap]")!!.select("a")

                    for (item in items) {
                        hrefs.add(item.attr("href").substring(1))
                        titles.add(item.text())
                    }
                    context.runOnUiThread {
                        loadEpisodes()
                    }
                }
            } else {
                if (response.statusCode == 200) {
                    // The body is wrapped in a StringReader, so the DOM parser reads the already
                    // decoded text.
                    val inputSource = InputSource()
                    inputSource.characterStream = StringReader(response.text)

                    val dbFactory = DocumentBuilderFactory.newInstance()
                    val dBuilder = dbFactory.newDocumentBuilder()
                    val doc = dBuilder.parse(inputSource)

                    rssItems = doc.getElementsByTagName("item")
                    // Titles come from the raw text rather than the DOM. The regex matches each
                    // CDATA run up to the next ] character, and next() skips the first match, so
                    // the second match pairs with rssItems index 0.
                    matcher = Regex("(CDATA)([^]])*").find(response.text, 0)
                    matcher = matcher!!.next()
                    context.runOnUiThread {
                        loadEpisodes()
                    }
                }
            }
            // Any non-200 status on either path ends in the same toast.
            if (response.statusCode != 200) {
                context.runOnUiThread {
                    Toast.makeText(context, "Подключитесь к сети", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Returns the value of the first direct text child. It returns an empty string for a null
     * node, a node without children, or one with no text child.
     */
    private fun readText(node: Node?): String {
        if (node != null && node.hasChildNodes()) {
            val children = node.childNodes
            for (i in 0 until children.length) {
                if (children.item(i).nodeType == Node.TEXT_NODE) {
                    return children.item(i).nodeValue
                }
            }
        }
        return ""
    }

    /**
     * Text of the item's first link element, or empty if it has none.
     */
    private fun readLink(item: Element): String {
        return readText(item.getElementsByTagName("link").item(0))
    }

    /**
     * Adds up to five cards per call, starting at loadedCount, inside one database session that
     * serves the favorite lookups.
     */
    private fun loadEpisodes(): Future<Unit> {
        return doAsync {
            // On the RSS path, entries come from rssItems; all other paths count the links already
            // stored in hrefs.
            val total = if (source == 0 && !AppSettings.noAnime) {
                rssItems!!.length
            } else {
                hrefs.size
            }

            if (total == 0) {
                context.runOnUiThread {
                    if (adapter.get(adapter.size() - 1) is BoolOption) {
                        adapter.remove(adapter.get(adapter.size() - 1))
                        adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
                    }
                }
            }

            // With total 12 and loadedCount 10, end is 12, so two cards are added; with total 30,
            // end is 15.
            val end = if (total > loadedCount + 5) {
                loadedCount + 5
            } else {
                total
            }

            context.database.use {
                for (i in loadedCount until end) {
                    // loadedCount is increased before use, so loadedCount - 1 equals i here.
                    loadedCount++

                    if (source == 0 && !AppSettings.noAnime) {
                        val item = rssItems!!.item(loadedCount - 1) as Element

                        val href = readLink(item)
                        // The stored link starts at the first "serial" in the feed link, and the
                        // serial id is its second dash-separated part.
                        val index = href.indexOf("serial")
                        hrefs.add(href.substring(index))
                        titles.add("Сериал")

                        if (AppSettings.favoriteChangeInList) {
                            // The star flag is true when the Favorite table has a row for this
                            // serial id; lookups happen only when AppSettings.favoriteChangeInList
                            // is set.
                            select("Favorite")
                                .whereSimple("idSerial = ?", hrefs.last().split("-")[1])
                                .exec {
                                    favorites.add(count > 0)
                                }
                        } else {
                            favorites.add(false)
                        }

                        val id = hrefs[i].split("-")[1]
                        // add returns false for an id seen before, so a repeat gets a card only
                        // when noRepeatUpdate is off. The star flag and the matcher still advance
                        // either way.
                        if (seenSerials.add(id) || !AppSettings.noRepeatUpdate) {
                            // substring(6) drops the leading "CDATA[" of the match
                            addEpisodeCard(
                                matcher!!.value.substring(6),
                                AppHelper.buildUrl(path = "oblojka/$id", pref = "cdn"),
                                favorites[i],
                                hrefs[i]
                            )
                        }

                        // Advanced for every item, whether it got a card or not, so match n+1
                        // stays paired with rssItems item n.
                        matcher = matcher!!.next()
                    } else {
                        // Search, index and noAnime feed entries already have titles. Only source
                        // 0 looks up or adds star flags here, because the search and index loaders
                        // filled favorites themselves.
                        val id = hrefs[i].split("-")[1]
                        if (source == 0) {
                            if (AppSettings.favoriteChangeInList) {
                                select("Favorite")
                                    .whereSimple("idSerial = ?", id)
                                    .exec {
                                        favorites.add(count > 0)
                                    }
                            } else {
                                favorites.add(false)
                            }
                        }
                        addEpisodeCard(
                            titles[i],
                            AppHelper.buildUrl(path = "oblojka/$id", pref = "cdn"),
                            favorites[i],
                            hrefs[i]
                        )
                    }
                }
            }

            // Cleared on the worker thread, while cards queued by addEpisodeCard may still be
            // waiting to run on the UI thread.
            loading = false
            context.runOnUiThread {
                // When the list holds nothing, or only the header, a BoolOption(true) row is
                // added.
                if (adapter.size() == 0 || (adapter.size() == 1 && adapter.get(0) is CategoryData)) {
                    adapter.add(BoolOption(true))
                }
            }
        }
    }

    /**
     * filterKeys and filterValues are zipped into a map for the form body, so with duplicate keys
     * only the last value would remain. Every link on the returned page becomes an entry.
     */
    private fun loadIndex(): Future<Unit> {
        return doAsync {
            val filters = filterKeys.zip(filterValues).toMap()
            val response = khttp.get(AppHelper.buildUrl(path = "index.php"), data = filters)
            if (response.statusCode == 200) {
                val doc = org.jsoup.Jsoup.parse(response.text)
                val items = doc.select("a[href]")

                for (i in items.indices) {
                    hrefs.add(items[i].attr("href").substring(1))
                    titles.add(items[i].text())
                    favorites.add(false)
                }
                context.runOnUiThread {
                    loadEpisodes()
                }
            } else {
                context.runOnUiThread {
                    Toast.makeText(context, "Подключитесь к сети", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Clears all state, adds the optional header and a trailing BoolOption, then starts the loader
     * chosen by source. For source 0, AppSettings.isFeedSorted is cleared first.
     */
    override fun reload() {
        reset()
        if (!isHeaderHidden) {
            adapter.add(CategoryData(type))
        }
        adapter.add(BoolOption())
        adapter.notifyArrayItemRangeChanged(adapter.size() - 2, 2)

        when (source) {
            0 -> {
                AppSettings.isFeedSorted = false
                loadFeed()
            }
            1 -> loadIndex()
            2 -> loadSearch()
        }
    }

    /**
     * Empties the adapter and the parallel lists and sets loading again, so the next batch starts
     * from entry 0.
     */
    fun reset() {
        adapter.clear()
        hrefs.clear()
        titles.clear()
        favorites.clear()
        seenSerials.clear()
        loadedCount = 0
        loading = true
    }

    /**
     * Returns at once when every RSS item has been handled; otherwise it starts the next batch
     * only if none is running. On the other paths, loadEpisodes adds nothing once loadedCount
     * reaches hrefs.size, because end then equals loadedCount.
     */
    override fun loadMore() {
        if (rssItems != null) {
            if (loadedCount >= rssItems!!.length) {
                return
            }
        }
        if (!loading) {
            loading = true
            loadEpisodes()
        }
    }

    /**
     * On the UI thread, a trailing BoolOption is dropped before the card is appended, so that row
     * is removed when the first card arrives.
     */
    private fun addEpisodeCard(name: String, urlImage: String, star: Boolean, url: String) {
        context.runOnUiThread {
            if (adapter.get(adapter.size() - 1) is BoolOption) {
                adapter.remove(adapter.get(adapter.size() - 1))
                adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
            }
            adapter.add(
                FilmInfo(name, url, urlImage, star)
            )
            adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
        }
    }

    /**
     * For source 0 only, updates the star on every card whose idSerial matches and redraws just
     * that row.
     */
    override fun onItemChecked(idSerial: String, isChecked: Boolean) {
        if (source == 0) {
            for (i in 0 until adapter.size()) {
                val card = adapter.get(i)
                if (card is FilmInfo) {
                    if (card.idSerial == idSerial) {
                        card.isStar = isChecked
                        adapter.notifyArrayItemRangeChanged(i, 1)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list for source 0 when the feed is marked sorted and favorites are shown in the
     * list.
     */
    override fun onFinished() {
        if (source == 0 && AppSettings.isFeedSorted && AppSettings.favoriteChangeInList) {
            reload()
        }
    }

    /**
     * Stores the query for the next search load; it does not start one.
     */
    override fun onSelected(query: String) {
        this.query = query
    }
}
