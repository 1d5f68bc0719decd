/*
 * Supplies base flags: below mode 2, hiding only dims to low profile; from mode 2 it also hides
 * navigation. Show clears everything, and the mask checks the strongest flag the mode requests.
 */
package com.obvenia.xakerd.season2hit.player

import android.annotation.TargetApi
import android.app.Activity
import android.view.View
import com.obvenia.xakerd.season2hit.player.FullscreenHelper.VisibilityListener

@TargetApi(14)
open class FullscreenApi14(activity: Activity, mode: Int, level: Int,
        listener: VisibilityListener?) : FullscreenApi11(activity, mode, level, listener) {
    override fun getHideFlags(): Int = if (mode >= 2) View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION else View.SYSTEM_UI_FLAG_LOW_PROFILE
    override fun getShowFlags(): Int = 0
    override fun getVisibilityMask(): Int = if (mode < 2) View.SYSTEM_UI_FLAG_LOW_PROFILE else View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
}
