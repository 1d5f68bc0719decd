package com.obvenia.xakerd.season2hit.fragment

import android.util.Log
import android.view.View
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.getFavoriteItemsWithCounts
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

class WatchNowVideoFragment : VideoListFragment(true) {
    override fun onItemChecked(idSerial: String, favoriteState: Boolean) {
        Log.i("SavedVideoFragment->", "updateFavorite(idSerial=$idSerial")
        val index = items.indexOfFirst { it.idSerial == idSerial }
        if (index != -1) {
            if (!favoriteState) {
                items.removeAt(index)
                adapter.notifyDataSetChanged()
            }
        } else {
            // The item is not in the list yet. setReloadNeeded here only sets the watch-now flag, and
            // setting it to true first is what lets the onFinished call below pass its check and
            // refresh.
            setReloadNeeded(true)
            onFinished()
        }
    }

    override fun setReloadNeeded(reload: Boolean) {
        AppSettings.isWatchNowSorted = reload
    }

    override fun loadData(){
        doAsync {
            for (item in getFavoriteItemsWithCounts(ctx)) {
                namePages.add(item.namePage)
                urlPages.add(item.urlPage)
                favPages.add(true)
                countEpisodes.add(item.count)
                newPages.add(item.isNew)
            }
            supportFragmentUiThread {
                setRefreshing(false)
                loadMore()
            }
        }
    }

    /**
     * Acts only while attached and while the flag set by setReloadNeeded(true) is on; setReloadNeeded(false)
     * clears that flag before the refresh starts.
     */
    override fun onFinished() {
        if (isAdded && AppSettings.isWatchNowSorted) {
            setReloadNeeded(false)
            // refreshing is set only when the refresh layout exists in the current view;
            // onRefresh runs either way.
            if (view?.findViewById<View>(ViewIds.swipeRefreshLayout) != null) {
                setRefreshing(true)
            }
            onRefresh()
        }
    }
}
