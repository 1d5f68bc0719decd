/*
 * Drives the system UI by writing flag sets from overridable getters onto the window's decor view,
 * and listens on that same view for visibility changes. hide and show only write flags and do not
 * touch isVisible. The change callback tests the reported visibility against a mask and dispatches
 * to onUiHidden or onUiShown. Subclasses supply these together with the flags.
 */
package com.obvenia.xakerd.season2hit.player

import android.annotation.TargetApi
import android.app.Activity
import android.view.View
import com.obvenia.xakerd.season2hit.player.FullscreenHelper.FullscreenImpl
import com.obvenia.xakerd.season2hit.player.FullscreenHelper.VisibilityListener

@TargetApi(11)
open class FullscreenApi11(activity: Activity, mode: Int, level: Int,
        listener: VisibilityListener?) : FullscreenImpl(activity, mode, level, listener), View.OnSystemUiVisibilityChangeListener {
    private val decorView: View = activity.window.decorView

    protected open fun getHideFlags(): Int = throw NullPointerException()
    protected open fun getShowFlags(): Int = throw NullPointerException()
    protected open fun getVisibilityMask(): Int = throw NullPointerException()

    override fun hide() {
        decorView.systemUiVisibility = getHideFlags()
    }

    protected open fun onUiHidden(): Unit = throw NullPointerException()
    protected open fun onUiShown(): Unit = throw NullPointerException()

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Infix and binds tighter than !=, so any masked bit set counts as hidden; e.g. with mask
        // LOW_PROFILE, a visibility holding LOW_PROFILE calls onUiHidden, and 0 calls onUiShown.
        if (visibility and getVisibilityMask() != 0) onUiHidden() else onUiShown()
    }

    override fun show() {
        decorView.systemUiVisibility = getShowFlags()
    }

    init {
        // Registered after decorView is assigned, since init blocks run in declaration order after
        // the property initializer above.
        decorView.setOnSystemUiVisibilityChangeListener(this)
    }
}
