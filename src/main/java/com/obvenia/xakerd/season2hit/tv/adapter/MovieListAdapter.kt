/*
 * Fills a Leanback ArrayObjectAdapter with FilmInfo rows for one of four lists chosen by listType:
 * new favorites, history, see-later entries or favorites with episode counts. reload clears the
 * state, adds an optional CategoryData header and a BoolOption row, then starts the matching
 * loader. Each loader appends rows on a background thread to five parallel lists that share one
 * index per row. It then calls loadCovers on the UI thread, which inserts up to five rows per
 * call, and loadMore asks for the next batch. onItemChecked and onFinished react to favorite
 * changes and to the stored per-list flag read by needsReload.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter
import com.obvenia.xakerd.season2hit.History
import com.obvenia.xakerd.season2hit.SeeLater
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.getFavoriteItemsWithCounts
import com.obvenia.xakerd.season2hit.util.getNewFavoriteItems
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class MovieListAdapter(ctx: Context,
                       adapter: ArrayObjectAdapter,
                       private val listType: Int,
                       isHideHeader: Boolean = false) : BaseListAdapter(ctx, adapter, isHideHeader), ItemCheckListener, FinishListener {

    /**
     * Index i in each of these five lists describes the same row, so every loader adds exactly one
     * entry to each list per row.
     */
    private val urlPages = ArrayList<String>()
    private val namePages = ArrayList<String>()
    private val favPages = ArrayList<Boolean>()
    private val newPages = ArrayList<Boolean>()
    private val countEpisodes = ArrayList<Int>()

    /**
     * Number of rows, counted back from the end of the lists, already given to insertFilmItem;
     * reload resets it to zero.
     */
    private var loadedCount = 0
    /**
     * True from reload or loadMore until a loadCovers batch ends on the UI thread; loadMore starts
     * nothing while it is set.
     */
    private var loading = false
    // Counts reloads; a load or batch started before the latest reload adds nothing more, and
    // its posted blocks are dropped.
    @Volatile private var reloads = 0

    protected fun getCountEpisodes(): ArrayList<Int> {
        return countEpisodes
    }

    /**
     * The default argument reads reloads on the calling thread, so after a later reload the
     * remaining rows are skipped and loadCovers is not called.
     */
    private fun loadFavorites(load: Int = reloads) = doAsync {
        getNewFavoriteItems(context).forEach { item ->
            if (load != reloads) return@forEach
            namePages.add(item.namePage)
            urlPages.add(item.urlPage)
            favPages.add(true)
            newPages.add(item.isNew)
            countEpisodes.add(0)
        }
        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            loadCovers()
        }
    }

    private fun loadHistory(load: Int = reloads) = doAsync {
        context.database.use {
            select("History")
                    .exec { parseList(classParser<History>()) }
                    .forEach {
                        if (load != reloads) return@forEach
                        // The title joins three History fields as "name, message (translate)".
                        namePages.add("${it.name}, ${it.message} (${it.translate})")
                        urlPages.add(it.url)
                        // The star flag is true when Favorite has at least one row with this
                        // idSerial.
                        select("Favorite").apply {
                            whereArgs("idSerial = ${it.idSerial}")
                            exec {
                                favPages.add(count > 0)
                            }
                        }
                        newPages.add(false)
                        countEpisodes.add(0)
                    }
        }
        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            loadCovers()
        }
    }

    private fun loadSeeLater(load: Int = reloads) = doAsync {
        context.database.use {
            select("SeeLater")
                    .exec { parseList(classParser<SeeLater>()) }
                    .forEach {
                        if (load != reloads) return@forEach
                        namePages.add(it.name)
                        urlPages.add(it.url)
                        select("Favorite").apply {
                            whereArgs("idSerial = ${it.idSerial}")
                            exec {
                                favPages.add(count > 0)
                            }
                        }
                        // These two lists are filled in the opposite order from loadHistory; index
                        // alignment holds because each list still gets one entry per row.
                        countEpisodes.add(0)
                        newPages.add(false)
                    }
        }
        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            loadCovers()
        }
    }

    private fun loadCovers() {
        // Captured so that a reload during this batch stops the loop and drops its posted inserts.
        val load = reloads
        doAsync {

            // Example: with 12 rows and loadedCount 0, end is 7 and rows 11 down to 7 are
            // inserted; with loadedCount 5, rows 6 to 2 are inserted; with loadedCount 10, end is
            // clamped to 0 and rows 1 and 0 are inserted.
            val end = if (namePages.size - loadedCount - 5 > 0) namePages.size - loadedCount - 5 else 0
            for (i in namePages.size - loadedCount - 1 downTo end) {
                if (load != reloads) return@doAsync
                // Counted before the insert is posted, so loadMore treats the row as taken even
                // before it appears.
                loadedCount++
                val id = urlPages[i].split("-")[1]
                // The id is the second dash-separated part of the page URL, so "a-12-b" gives
                // "12", and the cover URL is built from it.
                val image = AppHelper.buildUrl(path = "oblojka/$id", pref = "cdn")
                context.runOnUiThread {
                    if (load != reloads) return@runOnUiThread
                    // The lists are read when this block runs on the UI thread; if reload has
                    // cleared them by then, the check above returns first.
                    insertFilmItem(namePages[i], image, urlPages[i], favPages[i], newPages[i], countEpisodes[i])
                }
            }

            // Posted after every insert of this batch, so it runs once they have been added.
            context.runOnUiThread {
                if (load != reloads) return@runOnUiThread
                loading = false
                // Removes a BoolOption left at the end when no film row was inserted.
                if (adapter[adapter.size() - 1] is BoolOption) {
                    adapter.remove(adapter[adapter.size() - 1])
                    adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
                }
                // When there is no film row, with or without the header, a BoolOption(true) row is
                // added.
                if (adapter.size() == 0 || (adapter.size() == 1 && adapter[0] is CategoryData)) {
                    adapter.add(BoolOption(true))
                }
            }
        }
    }

    private fun insertFilmItem(title: String, image: String, url: String, star:Boolean, isNew:Boolean, countEpisodes: Int) {
        // The first insert after reload replaces the BoolOption row, so that row never stays
        // between the header and the films.
        if (adapter[adapter.size() - 1] is BoolOption) {
            adapter.remove(adapter[adapter.size() - 1])
            adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
        }
        adapter.add(FilmInfo(title, url, image, star, isNew = isNew, countEpisodes = countEpisodes))
        adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
    }

    private fun loadBookmarks(load: Int = reloads) = doAsync {
        // Works like loadFavorites, but also stores each item's episode count from
        // getFavoriteItemsWithCounts.
        getFavoriteItemsWithCounts(context).forEach { item ->
            if (load != reloads) return@forEach
            namePages.add(item.namePage)
            urlPages.add(item.urlPage)
            favPages.add(true)
            newPages.add(item.isNew)
            countEpisodes.add(item.count)
        }
        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            loadCovers()
        }
    }

    private fun needsReload(): Boolean {
        // Lists 0 to 2 read their own flag; 3 and any other value read isWatchNowSorted, while
        // setNeedsReload writes nothing for values above 3.
        return when (listType) {
            0 -> AppSettings.isFavoriteSorted
            1 -> AppSettings.isHistorySorted
            2 -> AppSettings.isSeeLaterSorted
            else -> AppSettings.isWatchNowSorted
        }
    }

    private fun setNeedsReload(value: Boolean) {
        when (listType) {
            0 -> AppSettings.isFavoriteSorted = value
            1 -> AppSettings.isHistorySorted = value
            2 -> AppSettings.isSeeLaterSorted = value
            3 -> AppSettings.isWatchNowSorted = value
        }
    }

    override fun onItemChecked(idSerial: String, isChecked: Boolean) {
        var existedPosition = -1
        // Linear scan in which the first FilmInfo with a matching idSerial wins.
        for (index in 0 until adapter.size()) {
            val item = adapter[index]
            if ((item is FilmInfo) && item.idSerial == idSerial) {
                existedPosition = index
                break
            }
        }

        when (listType) {
            // For lists 0 and 3, unchecking removes the row, and checking an item not yet shown
            // sets the flag and reloads at once through onFinished; checking a row already shown
            // changes nothing.
            0, 3 -> {
                if (existedPosition != -1) {
                    if (!isChecked) {
                        adapter.removeItems(existedPosition, 1)
                        adapter.notifyArrayItemRangeChanged(existedPosition, 1)
                    }
                } else {
                    setNeedsReload(true)
                    onFinished()
                }
            }
            else -> {
                // Other lists keep the row and only update its star.
                if (existedPosition != -1) {
                    (adapter.get(existedPosition) as FilmInfo).isStar = isChecked
                    adapter.notifyArrayItemRangeChanged(existedPosition, 1)
                }
            }
        }
    }

    override fun reload() {
        // Cleared first so that onFinished does not reload again until something sets the flag.
        setNeedsReload(false)

        // Bumping the counter makes any loader or batch still running stop adding rows.
        reloads++
        loadedCount = 0
        loading = true
        urlPages.clear()
        namePages.clear()
        favPages.clear()
        newPages.clear()
        countEpisodes.clear()
        adapter.clear()

        if (!isHeaderHidden) {
            when (listType) {
                0 -> adapter.add(CategoryData(ContentCategory.FAVORITE))
                1 -> adapter.add(CategoryData(ContentCategory.HISTORY))
                2 -> adapter.add(CategoryData(ContentCategory.SEE_LATER))
                3 -> adapter.add(CategoryData(ContentCategory.WATCH_NOW))
            }
        }
        adapter.add(BoolOption())
        // Notifies the last two positions, which are the header and the BoolOption row when a
        // header is added.
        adapter.notifyArrayItemRangeChanged(adapter.size() - 2, 2)

        when (listType) {
            0 -> loadFavorites()
            1 -> loadHistory()
            2 -> loadSeeLater()
            3 -> loadBookmarks()
        }
    }

    override fun loadMore() {
        // Does nothing once every row has been handed to loadCovers, or while a load or batch runs.
        if (loadedCount != namePages.size && !loading) {
            loading = true
            loadCovers()
        }
    }

    override fun onFinished() {
        // Reloads only when the stored flag for this listType is set, for example by
        // onItemChecked.
        if (needsReload()) {
            reload()
        }
    }

}
