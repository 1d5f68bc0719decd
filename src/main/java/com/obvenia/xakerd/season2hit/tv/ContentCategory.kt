/*
 * Lists the content kinds a screen can show; search passes UPDATE to its episode adapter.
 */
package com.obvenia.xakerd.season2hit.tv

enum class ContentCategory {
    NEWEST,
    POPULAR,
    HD,
    ADVANCED_SEARCH,
    MOVIES,
    MOVIES_FAVORITE,
    SOON,
    FAVORITE,
    UPDATE,
    HISTORY,
    SEE_LATER,
    OFFLINE,
    SETTING,
    WATCH_NOW,
    ADVANCED_SEARCH_MOVIE,
    MOVIES_HISTORY
}
