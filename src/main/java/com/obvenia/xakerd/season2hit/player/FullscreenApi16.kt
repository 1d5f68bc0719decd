/*
 * Builds on the API 14 flags: from mode 1 it adds fullscreen plus stable full-screen layout, and
 * from mode 2 layout under navigation. It also supplies the hidden and shown callbacks, which set
 * isVisible and so reach the listener.
 */
package com.obvenia.xakerd.season2hit.player

import android.annotation.TargetApi
import android.app.Activity
import android.view.View
import com.obvenia.xakerd.season2hit.player.FullscreenHelper.VisibilityListener

@TargetApi(16)
open class FullscreenApi16(activity: Activity, mode: Int, level: Int, listener: VisibilityListener?) : FullscreenApi14(activity, mode, level, listener) {
    override fun getHideFlags(): Int {
        var flags = super.getHideFlags()
        if (mode >= 1) {
            flags = flags or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            if (mode >= 2) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
        return flags
    }

    override fun getShowFlags(): Int {
        var flags = super.getShowFlags()
        if (mode >= 1) {
            // Show keeps the same layout bits as hide and drops only the hiding bits; e.g. mode 2
            // gives LAYOUT_STABLE, LAYOUT_FULLSCREEN and LAYOUT_HIDE_NAVIGATION.
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            if (mode >= 2) flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        }
        return flags
    }

    // in mode 0 the action bar is toggled together with the system UI
    override fun onUiHidden() {
        if (mode == 0) activity.actionBar?.hide()
        // Assigning through the FullscreenImpl setter notifies the listener.
        isVisible = false
    }

    override fun onUiShown() {
        if (mode == 0) activity.actionBar?.show()
        isVisible = true
    }
}
