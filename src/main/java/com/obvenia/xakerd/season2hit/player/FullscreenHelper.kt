/*
 * Picks a system UI implementation by SDK level and forwards hide, show and the visibility query
 * to it, cancelling any queued delayed hide first. FullscreenImpl holds the shared settings and
 * the visibility flag whose setter is the single path to the listener. The chosen subclass changes
 * that flag from the decor view's visibility callback, not from hide or show directly.
 */
package com.obvenia.xakerd.season2hit.player

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Looper

class FullscreenHelper(activity: Activity, mode: Int, level: Int, listener: VisibilityListener?) {
    interface VisibilityListener {
        fun onVisibilityChanged(isVisible: Boolean)
    }

    private lateinit var impl: FullscreenImpl
    /**
     * Bound to the main looper, so a posted hideRunnable runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = HideRunnable()

    init {
        // Only API 16 and up get an implementation; elsewhere impl stays unset, and hide, show or
        // isVisible throw.
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= 19)
            impl = FullscreenApi19(activity, mode, level, listener)
        else if (sdk >= 16)
            impl = FullscreenApi16(activity, mode, level, listener)
    }

    /**
     * Removes every pending hideRunnable, so an explicit hide or show is not followed by a stale
     * delayed hide.
     */
    private fun cancelHide() { handler.removeCallbacks(hideRunnable) }
    fun hide() {
        cancelHide()
        impl.hide()
    }

    fun isVisible(): Boolean { return impl.isVisible }

    fun show() {
        cancelHide()
        impl.show()
    }

    /**
     * Being inner, run calls this helper's hide, which cancels any other pending copies before
     * hiding.
     */
    private inner class HideRunnable : Runnable { override fun run() { hide() } }

    /**
     * Shared state for one activity: the caller's mode and level, and a visibility flag that
     * starts true.
     */
    abstract class FullscreenImpl(activity: Activity, mode: Int, level: Int,
                                  listener: VisibilityListener?) {
        val activity: Activity
        val mode: Int
        val level: Int
        private val listener: VisibilityListener?
        var isVisible = true
            set(isVisible) {
                // The listener hears every assignment, even one that repeats the current value.
                field = isVisible
                listener?.onVisibilityChanged(isVisible)
            }

        abstract fun hide()
        abstract fun show()

        init {
            this.activity = activity
            this.mode = mode
            this.level = level
            this.listener = listener
        }
    }
}
