/*
 * Shows the user's favorites through the inherited list fragment. loadData fills the base class's
 * parallel page lists from getNewFavoriteItems on a background thread, then calls loadMore on the
 * UI thread. The shared AppSettings.isFavoriteSorted flag marks that a reload is due, and
 * onFinished consumes it.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.util.Log
import android.view.View
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.getNewFavoriteItems
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class FavoriteVideoFragment : VideoListFragment() {

    override fun onItemChecked(idSerial: String, checked: Boolean) {
        Log.i("SavedVideoFragment->", "updateFavorite(idSerial=$idSerial")
        // A shown item is only removed when it is unchecked; an id not in the list is a new
        // favorite, so a full reload is requested instead.
        val i = items.indexOfFirst { it.idSerial == idSerial }
        if (i != -1) {
            if (!checked) {
                items.removeAt(i)
                adapter.notifyDataSetChanged()
            }
        } else {
            setReloadNeeded(true)
            onFinished()
        }
    }

    override fun setReloadNeeded(reload: Boolean) {
        AppSettings.isFavoriteSorted = reload
    }

    override fun loadData() {
        doAsync {
            val data = getNewFavoriteItems(ctx)
            data.forEach {
                namePages.add(it.namePage)
                urlPages.add(it.urlPage)
                favPages.add(true)
                newPages.add(it.isNew)
                countEpisodes.add(0)
            }

            uiThread {
                setRefreshing(false)
                loadMore()
            }
        }
    }

    override fun onFinished() {
        if (isAdded && AppSettings.isFavoriteSorted) {
            // The flag is cleared before onRefresh, so one request causes only one reload.
            setReloadNeeded(false)

            if (view?.findViewById<View>(ViewIds.swipeRefreshLayout) != null) {
                setRefreshing(true)
            }
            onRefresh()
        }
    }
}
