/*
 * Adds immersive behaviour on top of the API 16 hide flags, only when mode is 3; show flags are
 * inherited unchanged.
 */
package com.obvenia.xakerd.season2hit.player

import android.annotation.TargetApi
import android.app.Activity
import android.view.View
import com.obvenia.xakerd.season2hit.player.FullscreenHelper.VisibilityListener

@TargetApi(19)
class FullscreenApi19(activity: Activity, mode: Int, level: Int, listener: VisibilityListener?) : FullscreenApi16(activity, mode, level, listener) {
    override fun getHideFlags(): Int {
        var flags = super.getHideFlags()
        // immersive sticky when bit 2 of the level is set, plain immersive otherwise
        if (mode == 3)
            // Example: level 2 or 3 selects IMMERSIVE_STICKY, level 0 or 1 selects IMMERSIVE.
            flags = flags or if (level and 2 != 0) View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else View.SYSTEM_UI_FLAG_IMMERSIVE
        return flags
    }
}
