/*
 * Shows the History table as a video list. loadData reads every History row on a background thread
 * and appends a title, url, favorite flag, a false new flag and a zero episode count to the page
 * lists. Back on the UI thread it stops the refresh indicator and calls loadMore. onFinished
 * reruns onRefresh once while the fragment is resumed and AppSettings.isHistorySorted is set, and
 * onItemChecked copies a star change into the shown item.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.util.Log
import android.view.View
import com.obvenia.xakerd.season2hit.History
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.select
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

class HistoryVideoFragment : VideoListFragment() {
    /**
     * Only the first item with a matching idSerial is updated; an unknown serial changes nothing
     * and skips the redraw.
     */
    override fun onItemChecked(idSerial: String, isStar: Boolean) {
        Log.i("SavedVideoFragment->", "updateFavorite(idSerial=$idSerial")
        val index = items.indexOfFirst { it.idSerial == idSerial }
        if (index != -1) {
            items[index].isStar = isStar
            adapter.notifyDataSetChanged()
        }
    }

    override fun setReloadNeeded(reload: Boolean) {
        AppSettings.isHistorySorted = reload
    }

    override fun loadData() {
        doAsync {
            ctx.database.use {
                // Each row adds exactly one entry to each of the five lists, so one row's entries
                // stay at the same position across them.
                select("History")
                    .exec { parseList(classParser<History>()) }.forEach { result ->
                        namePages.add("${result.name}, ${result.message} (${result.translate})")
                        urlPages.add(result.url)
                        // A history entry is a favorite when the Favorite table holds its serial
                        select("Favorite")
                            .whereArgs("idSerial = ${result.idSerial}")
                            .exec { favPages.add(count > 0) }
                        newPages.add(false)
                        countEpisodes.add(0)
                    }
            }
            // This runs after the database block has returned, so loadMore sees every row already
            // added.
            supportFragmentUiThread {
                setRefreshing(false)
                loadMore()
            }
        }
    }

    override fun onFinished() {
        // setReloadNeeded(false) clears the history flag, so one flag setting triggers only one refresh.
        if (isResumed && AppSettings.isHistorySorted) {
            setReloadNeeded(false)
            // The spinner is switched on only when the refresh layout is found in the current
            // view; onRefresh runs either way.
            if (view?.findViewById<View?>(R.id.swipeRefreshLayout) != null) {
                setRefreshing(true)
            }
            onRefresh()
        }
    }
}
