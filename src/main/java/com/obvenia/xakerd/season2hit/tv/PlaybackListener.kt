package com.obvenia.xakerd.season2hit.tv

/**
 * Player state callbacks. onSourceChanged also reports whether the new source is cached.
 */
interface PlaybackListener {
    fun onPlay()
    fun onPause()
    fun onStop()
    fun onSourceChanged(source: String, isCached: Boolean)
}
