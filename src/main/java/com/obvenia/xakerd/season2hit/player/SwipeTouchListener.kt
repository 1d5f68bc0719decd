/*
 * Turns raw touch events on a view into player gestures. onTouch times each press itself to report
 * taps, then passes every event to a GestureDetector. The detector's scroll handler classifies
 * movement by dominant axis, distance and step size. Vertical scrolls are split by the screen half
 * where the gesture began. Each half has its own time limit, so a long drag fires left-side and
 * right-side callbacks at bounded rates.
 */
package com.obvenia.xakerd.season2hit.player

import android.annotation.SuppressLint
import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import java.util.Calendar
import kotlin.math.abs

class SwipeTouchListener(ctx: Context, private val callbacks: PlayerGestureCallbacks) : View.OnTouchListener {

    companion object {
        private const val SWIPE_MIN_DISTANCE = 20
        private const val SWIPE_THRESHOLD_VELOCITY = 1
    }

    // thresholds converted from dp to pixels
    private val swipeMinDistance: Int
    private val swipeThresholdVelocity: Int
    init {
        val density = ctx.resources.displayMetrics.density
        // Rounded to the nearest pixel; e.g. density 2.625 gives 20 * 2.625 + 0.5 = 53.0, so 53
        // px.
        swipeMinDistance = (SWIPE_MIN_DISTANCE * density + 0.5f).toInt()
        // With a base of 1, density 2.625 gives 3.125, truncated to 3; density 1 gives 1.
        swipeThresholdVelocity = (density * SWIPE_THRESHOLD_VELOCITY + 0.5f).toInt()
    }

    /**
     * Built with ctx, so scroll callbacks begin only after the finger passes that context's touch
     * slop.
     */
    private val gestureDetector: GestureDetector = GestureDetector(ctx, GestureHandler())
    /**
     * Read once here, so the left/right split does not follow a later rotation or resize.
     */
    private val screenWidth = ctx.resources.displayMetrics.widthPixels.toFloat()
    /**
     * Starting at zero lets the first vertical scroll on either side pass its time check.
     */
    private var lastBrightnessTime = 0L
    private var lastVolumeTime = 0L

    // detect for a single tap
    @Suppress("JoinDeclarationAndAssignment")
    private var lastDownTime: Long
    init {
        lastDownTime = 0
    }


    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {
        // preserve the down time to detect taps
        if (motionEvent.action == MotionEvent.ACTION_DOWN) {
            // Only the first finger matches ACTION_DOWN; extra pointers report other action codes.
            lastDownTime = Calendar.getInstance().timeInMillis
        }
        if (motionEvent.action == MotionEvent.ACTION_UP) {
            // if screen tapped for a small amount of time, we assume its a simple tap and not a swipe
            val tapTime = Calendar.getInstance().timeInMillis - lastDownTime
            // Any press released within 200 ms counts, even if the finger moved, so a quick swipe
            // can fire onTap as well as a swipe callback.
            if (tapTime < 200) {
                callbacks.onTap()
            }
        }
        // Every event, tap or not, reaches the detector, and its result decides whether the view
        // treats the event as consumed.
        return gestureDetector.onTouchEvent(motionEvent)
    }


    private inner class GestureHandler : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true here makes onTouch return true for ACTION_DOWN, so the view keeps
         * receiving the rest of the gesture.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // Flings are consumed without action; all swipe handling is in onScroll.
            return true
        }
        /**
         * GestureDetector passes in velocityX and velocityY the distance scrolled since the
         * previous scroll event, so the threshold checks compare that step size.
         */
        override fun onScroll(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                // Totals are measured from the initial down event e1, unlike the per-step
                // parameters.
                val distanceY = e2.y - e1.y
                val distanceX = e2.x - e1.x

                // Equal magnitudes fall to the vertical branch.
                if (abs(distanceX) > abs(distanceY)) {
                    // horizontal scroll
                    if (abs(distanceX) > swipeMinDistance && abs(velocityX) > swipeThresholdVelocity) {
                        if (distanceX > 0)
                            callbacks.onSwipeRight()
                        else
                            callbacks.onSwipeLeft()
                        // Each qualifying scroll event returns here, so a long horizontal drag
                        // calls the swipe callback many times with no time limit.
                        return true
                    }
                } else {
                    // vertical scroll
                    if (abs(distanceY) > swipeMinDistance && abs(velocityY) > swipeThresholdVelocity) {
                        // Screen Y grows downward, so a positive distance is a downward swipe.
                        if (distanceY > 0) {
                            // The side comes from the start point e1, not the current finger; e.g.
                            // on a 1080 px wide screen, x 539 is left and x 540 is right.
                            if (e1.x < screenWidth / 2) {
                                // The left side fires at most about once per 40 ms.
                                if (Calendar.getInstance().timeInMillis - lastBrightnessTime > 40) {
                                    lastBrightnessTime = Calendar.getInstance().timeInMillis
                                    callbacks.onSwipeDownLeft()
                                }
                            } else {
                                // The right side waits 150 ms, so at the same drag speed it steps
                                // less often than the left.
                                if (Calendar.getInstance().timeInMillis - lastVolumeTime > 150) {
                                    lastVolumeTime = Calendar.getInstance().timeInMillis
                                    callbacks.onSwipeDownRight()
                                }
                            }
                        } else {
                            if (e1.x < screenWidth / 2) {
                                if (Calendar.getInstance().timeInMillis - lastBrightnessTime > 40) {
                                    lastBrightnessTime = Calendar.getInstance().timeInMillis
                                    callbacks.onSwipeUpLeft()
                                }
                            } else {
                                if (Calendar.getInstance().timeInMillis - lastVolumeTime > 150) {
                                    lastVolumeTime = Calendar.getInstance().timeInMillis
                                    callbacks.onSwipeUpRight()
                                }
                            }
                        }
                        // Returns true even when the time check dropped the callback, since the
                        // movement still qualified.
                        return true
                    }
                }
            } catch (e: Exception) {
                // The exception is printed, and the event is reported as unconsumed by the false
                // below.
                e.printStackTrace()
            }
            // Reached when movement stays below the thresholds or an exception was caught.
            return false
        }
    }
}
