package com.obvenia.xakerd.season2hit.fragment

/**
 * Single-method listener; the selected series arrives as a plain string.
 */
interface SeriesCallback {
    fun onSeriesSelected(series: String)
}
