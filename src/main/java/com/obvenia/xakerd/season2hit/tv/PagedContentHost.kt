package com.obvenia.xakerd.season2hit.tv

import com.obvenia.xakerd.season2hit.util.LoadingDialog

/**
 * Implementations report whether another page can load and run an action after an ad.
 */
interface PagedContentHost {
    fun canLoadMore(): Boolean
    fun showAd(onComplete: () -> Unit)
    fun getProgressDialog(): LoadingDialog
}
