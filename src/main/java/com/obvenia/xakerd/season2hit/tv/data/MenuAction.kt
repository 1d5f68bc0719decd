/*
 * Six menu actions that an ActionButton carries alongside its display name.
 */
package com.obvenia.xakerd.season2hit.tv.data

enum class MenuAction {
    ABOUT_PROGRAM,
    HELP,
    CHECK_UPDATE,
    HISTORY_CHANGE,
    FEATURES,
    TELEGRAM
}
