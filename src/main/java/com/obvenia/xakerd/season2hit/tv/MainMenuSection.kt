/*
 * Names the main menu sections: MAIN plus most content kinds, without the movie-only variants.
 */
package com.obvenia.xakerd.season2hit.tv

enum class MainMenuSection {
    MAIN,
    NEWEST,
    POPULAR,
    HD,
    ADVANCED_SEARCH,
    MOVIES,
    SOON,
    FAVORITE,
    UPDATE,
    HISTORY,
    SEE_LATER,
    OFFLINE,
    SETTING,
    WATCH_NOW
}
