package com.obvenia.xakerd.season2hit.prefs

import android.content.SharedPreferences

/**
 * The "EnjoyPreferences" file of the enjoy screens: the random episode shown last. init must run
 * before the first read.
 */
object EnjoyPrefs {
    private lateinit var pref: SharedPreferences

    fun init(pref: SharedPreferences) {
        this.pref = pref
    }

    // The feed's link to the season page of the episode, ending in "serial-<id>-<name>.html"
    var randomEpisodeUrl: String
        get() = pref.getString("random_episode_url", "")!!
        set(value) = pref.edit().putString("random_episode_url", value).apply()

    var randomEpisodeName: String
        get() = pref.getString("random_episode_name", "")!!
        set(value) = pref.edit().putString("random_episode_name", value).apply()
}
