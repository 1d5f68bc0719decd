/*
 * Plain constants naming content page kinds; declaration order sets each constant's ordinal.
 */
package com.obvenia.xakerd.season2hit.model

enum class ViewPagerFragmentData {
    WATCH_NOW, NEW, POP, HD, MOVIE, MOVIE_HISTORY, MOVIE_FAVORITE, SOON, FAVORITE, UPDATE, HISTORY,
    SEE_LATER, OFFLINE, ADVANCED_SEARCH, MOVIE_FIND, EPISODE_FILTER, MOVIE_FILTER, ENJOY
}
