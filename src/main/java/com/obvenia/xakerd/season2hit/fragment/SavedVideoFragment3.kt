package com.obvenia.xakerd.season2hit.fragment

import android.util.Log
import android.view.View
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.getNewFavoriteItems
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SavedVideoFragment3 : VideoListFragment() {

    override fun onItemChecked(idSerial: String, checked: Boolean) {
        Log.i("SavedVideoFragment->", "updateFavorite(idSerial=$idSerial")
        val i = items.indexOfFirst { it.idSerial == idSerial }
        if (i != -1) {
            if (!checked) {
                items.removeAt(i)
                adapter.notifyDataSetChanged()
            }
        } else {
            // An id missing from the list means a new favourite, so set the flag that lets
            // onFinished trigger a refresh.
            loadPage(true)
            onFinished()
        }
    }

    override fun loadPage(value: Boolean) {
        AppSettings.isFavoriteSorted = value
    }

    override fun loadData() {
        doAsync {
            val data = getNewFavoriteItems(ctx)
            data.forEach {
                namePages.add(it.namePage)
                urlPages.add(it.urlPage)
                // All five lists get one entry per item in the same order, so an index means the
                // same item in each, and every entry counts as a favourite.
                favPages.add(true)
                newPages.add(it.isNew)
                countEpisodes.add(0)
            }

            uiThread {
                setRefreshing3(false)
                loadMore()
            }
        }
    }

    override fun onFinished() {
        if (isAdded && AppSettings.isFavoriteSorted) {
            // The flag is cleared first so that each request causes only one refresh.
            loadPage(false)

            if (view?.findViewById<View>(ViewIds.swipeRefreshLayout) != null) {
                setRefreshing3(true)
            }
            onRefresh()
        }
    }
}
