package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter
import com.obvenia.xakerd.season2hit.OfflineVideo
import com.obvenia.xakerd.season2hit.controller.FinishListener
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.util.concurrent.Future

class OfflineVideoAdapter(ctx: Context, adapter: ArrayObjectAdapter, hideHeader: Boolean = false) : BaseListAdapter(ctx, adapter, hideHeader), FinishListener {
    private val titles = ArrayList<String>()
    private val urls = ArrayList<String>()
    private val serialIds = ArrayList<Int>()
    private var loadedCount = 0
    private var loading: Boolean = false
    // Counts reloads; a batch or load started before the latest reload adds nothing more, and
    // its posted blocks are dropped.
    @Volatile private var reloads = 0

    override fun reload() {
        setNeedsReload(false)
        reloads++
        loadedCount = 0
        loading = true
        titles.clear()
        urls.clear()
        serialIds.clear()
        adapter.clear()
        if (!isHeaderHidden)
            adapter.add(CategoryData(ContentCategory.OFFLINE))
        adapter.add(BoolOption())
        adapter.notifyArrayItemRangeChanged(adapter.size() - 2, 2)
        startDbLoad()
    }

    override fun loadMore() {
        // Once every row has been shown, nothing more is loaded; with an empty table both values
        // are 0, so this returns at once. Nor does it start while a load or batch runs.
        if (loading || loadedCount == titles.size)
            return
        loading = true
        startCoverLoading()
    }

    // Shows the next batch of up to five entries, walking the lists from the end
    private fun startCoverLoading(load: Int = reloads): Future<Unit> = doAsync {
        // Worked example with 12 titles: the first call shows i = 11 down to 7 (start 7), the next
        // shows 6 down to 2, and the last shows 1 down to 0. Newest rows come first.
        val start = if (titles.size - loadedCount - 5 > 0) titles.size - loadedCount - 5 else 0
        for (i in titles.size - loadedCount - 1 downTo start) {
            // This count is raised on the background thread before the UI block runs, so the next
            // batch's start is already set by then.
            if (load != reloads) return@doAsync
            loadedCount++
            val coverUrl = AppHelper.buildUrl(path = "oblojka/${serialIds[i]}", pref = "cdn")
            context.runOnUiThread {
                if (load != reloads) return@runOnUiThread
                val id = serialIds[i].toString()
                if (adapter.get(adapter.size() - 1) is BoolOption) {
                    adapter.remove(adapter.get(adapter.size() - 1))
                    adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
                }
                adapter.add(FilmInfo(titles[i], urls[i], coverUrl, false, id, false))
                adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
            }
        }
        context.runOnUiThread {
            if (load != reloads) return@runOnUiThread
            if (adapter.get(adapter.size() - 1) is BoolOption) {
                adapter.remove(adapter.get(adapter.size() - 1))
                adapter.notifyArrayItemRangeChanged(adapter.size() - 1, 1)
            }

            loading = false

            // When the list holds nothing, or only the CategoryData header, BoolOption(true) is
            // given to the adapter.
            if (adapter.size() == 0 || (adapter.size() == 1) && adapter.get(0) is CategoryData)
                adapter.add(BoolOption(true))
        }
    }

    private fun startDbLoad(load: Int = reloads): Future<Unit> = doAsync {
        context.database.use {
            select("OfflineVideo").exec {
                parseList(classParser<OfflineVideo>())
            }.forEach {
                if (load != reloads) return@forEach
                titles.add(it.name)
                urls.add(it.url)
                serialIds.add(it.idSerial)
            }
            // Cover loading starts only after every row is in the three lists, because it indexes
            // all of them by the same i.
            context.runOnUiThread {
                if (load != reloads) return@runOnUiThread
                startCoverLoading()
            }
        }
    }

    fun setNeedsReload(flag: Boolean) {
        AppSettings.isOfflineVideoSorted = flag
    }

    override fun onFinished() {
        // reload calls setNeedsReload(false), which clears this flag, so one finish causes at most
        // one reload until the flag is set again.
        if (AppSettings.isOfflineVideoSorted)
            reload()
    }
}
