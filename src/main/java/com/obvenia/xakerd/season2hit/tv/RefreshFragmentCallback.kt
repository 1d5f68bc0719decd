/*
 * Posted to the UI thread by the offline path once the browse fragment is attached; it repopulates
 * its rows and ignores the activity argument.
 */
package com.obvenia.xakerd.season2hit.tv

import androidx.fragment.app.Fragment

class RefreshFragmentCallback(private val fragment: Fragment) : (TvActivity) -> Unit {
    override fun invoke(activity: TvActivity) {
        reloadBrowser(activity)
    }

    private fun reloadBrowser(activity: TvActivity) {
        (fragment as TvBrowseCallbacks).populateRows()
    }
}
