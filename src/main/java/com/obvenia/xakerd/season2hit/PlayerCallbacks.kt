package com.obvenia.xakerd.season2hit

/**
 * The series page as its tabs drive it: the ad gate, the busy dialog, the favorite toggle, the
 * reload of the chosen translation and the playlist of the episodes tab.
 */
interface PlayerCallbacks {
    fun runWhenReady(func: () -> Unit)

    fun showProgress()

    fun hideProgress()

    fun onFavoriteClicked()

    fun reloadTranslation(): Int

    fun getPlaylistFromListUrl(): String
}
