package com.obvenia.xakerd.season2hit.tv

import com.obvenia.xakerd.season2hit.util.ProgressDialog2

/**
 * Implementations report whether another page can load and accept refresh callbacks.
 */
interface PagedContentHost {
    fun canLoadMore(): Boolean
    fun addRefreshCallback(callback: () -> Unit)
    fun getProgressDialog(): ProgressDialog2
}
