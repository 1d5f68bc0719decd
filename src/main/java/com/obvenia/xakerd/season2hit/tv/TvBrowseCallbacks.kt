/*
 * Actions a browse screen exposes to others: build rows, report whether headers are visible, give
 * out the progress dialog, and refresh.
 */
package com.obvenia.xakerd.season2hit.tv

import com.obvenia.xakerd.season2hit.util.LoadingDialog

interface TvBrowseCallbacks {
    fun populateRows()
    val headersShown: Boolean
    fun getProgressDialog(): LoadingDialog
    fun refresh()
}
