package com.obvenia.xakerd.season2hit

/**
 * The host of the series lists: opens content behind the ad gate and shows the work of a list.
 */
interface ListCallbacks {
    fun runWhenReady(action: () -> Unit)

    fun showProgress()

    fun hideProgress()

    fun onFavoriteChanged(idSerial: String, isFavorite: Boolean)
}
