/*
 * Posted to the UI thread after a site URL is accepted and the browse fragment is attached; it
 * repopulates its rows and ignores the activity argument.
 */
package com.obvenia.xakerd.season2hit.tv

import androidx.fragment.app.Fragment

class RefreshFragmentOnUrlCallback(private val fragment: Fragment) : (TvActivity) -> Unit {
    override fun invoke(activity: TvActivity) {
        reloadBrowser(activity)
    }

    private fun reloadBrowser(activity: TvActivity) {
        (fragment as TvBrowseCallbacks).populateRows()
    }
}
