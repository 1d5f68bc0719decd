/*
 * Nine settings sections that a SettingsButton can point to by name.
 */
package com.obvenia.xakerd.season2hit.tv.data

enum class SettingsSection {
    APPEARANCE,
    PLAYER,
    FUNCTIONALITY,
    DATA,
    ADS_OFF,
    CHECK_SERVER,
    AUTHORITY,
    AUTHORITY_SH,
    EDIT_FAVORITE
}
