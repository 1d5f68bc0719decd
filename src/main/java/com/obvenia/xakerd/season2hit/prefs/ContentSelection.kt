package com.obvenia.xakerd.season2hit.prefs

import org.evvizo.view.BrowseEntry

/**
 * Shared mutable state; nothing here synchronizes access across threads.
 */
object ContentSelection {
    @JvmField
    val entries: ArrayList<BrowseEntry> = arrayListOf()

    /**
     * Starts at -1, which is not a valid index into entries.
     */
    @JvmField
    var selectedIndex = -1

    @JvmField
    val selectedPositions: ArrayList<Int> = arrayListOf()
}
