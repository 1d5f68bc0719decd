package com.obvenia.xakerd.season2hit.tv

/**
 * Player state callbacks. onSourceChanged also reports whether the new source is cached.
 */
interface PlaybackListener {
    fun onPlay()
    fun onPlayFinished()
    fun onRefresh()
    fun onSourceChanged(source: String, isCached: Boolean)
}
