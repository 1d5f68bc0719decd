package com.obvenia.xakerd.season2hit.prefs

import org.evvizo.view.o

/**
 * Shared mutable state; nothing here synchronizes access across threads.
 */
object DeviceRegistry {
    @JvmField
    val devices: ArrayList<o> = arrayListOf()

    /**
     * Starts at -1, which is not a valid index into devices.
     */
    @JvmField
    var selectedIndex = -1

    @JvmField
    val selectedPositions: ArrayList<Int> = arrayListOf()
}
