package com.obvenia.xakerd.season2hit.tv

import com.obvenia.xakerd.season2hit.util.LoadingDialog

/**
 * Implementations report whether another page can load and accept refresh callbacks.
 */
interface PagedContentHost {
    fun canLoadMore(): Boolean
    fun addRefreshCallback(callback: () -> Unit)
    fun getSettingsStore(): LoadingDialog
}
