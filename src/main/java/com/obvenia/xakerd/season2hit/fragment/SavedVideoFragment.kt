/*
 * Loads the saved "see later" list: loadData reads SeeLater rows off the UI thread into parallel
 * lists, then on the UI thread stops refreshing and calls loadMore. onFinished refreshes again
 * while the AppSettings flag that setReloadNeeded writes is on.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.util.Log
import android.view.View
import com.obvenia.xakerd.season2hit.SeeLater
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.jetbrains.anko.db.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

class SavedVideoFragment : VideoListFragment() {
    override fun onItemChecked(idSerial: String, checked: Boolean) {
        Log.i("SavedVideoFragment->", "updateFavorite(idSerial=$idSerial")

        // Only the first match is updated; an unknown idSerial changes nothing and skips the
        // adapter notification.
        val pos = items.indexOfFirst { it.idSerial == idSerial }
        if (pos != -1) {
            items[pos].isStar = checked
            adapter.notifyDataSetChanged()
        }
    }

    override fun setReloadNeeded(reload: Boolean) {
        AppSettings.isSeeLaterSorted = reload
    }

    override fun loadData() {
        doAsync {
            ctx.database.use {
                val packages = select("SeeLater")
                        .exec { parseList(classParser<SeeLater>()) }
                // Each row adds one entry to every list, so index i in all five lists describes
                // the same row.
                for (pkg in packages) {
                    namePages.add(pkg.name)
                    urlPages.add(pkg.url)
                    select("Favorite")
                            .whereSimple("idSerial = ${pkg.idSerial}")
                            .exec { favPages.add(count > 0) }
                    countEpisodes.add(0)
                    newPages.add(false)
                }
            }

            supportFragmentUiThread {
                setRefreshing(false)
                loadMore()
            }
        }
    }

    override fun onFinished() {
        if (isAdded && AppSettings.isSeeLaterSorted) {
            // Clearing the flag first makes this refresh run once, until setReloadNeeded(true) sets it
            // again.
            setReloadNeeded(false)
            // The spinner is shown only when the swipe layout exists in the current view.
            if (view?.findViewById<View>(ViewIds.swipeRefreshLayout) != null) {
                setRefreshing(true)
            }
            onRefresh()
        }
    }
}
