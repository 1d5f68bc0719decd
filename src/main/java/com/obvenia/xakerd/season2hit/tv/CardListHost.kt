package com.obvenia.xakerd.season2hit.tv

/**
 * Callbacks from the cards. onFavoriteChanged also reports whether the series is now a favourite.
 */
interface CardListHost {
    fun showProgress()
    fun hideProgress()
    fun onRefresh()
    fun onFavoriteChanged(idSerial: String, isFavorite: Boolean)
}
