package com.obvenia.xakerd.season2hit.fragment

/**
 * Implementers return their episodes as an M3U playlist.
 */
interface PlaylistProvider {
    fun getPlaylist(): String
}
