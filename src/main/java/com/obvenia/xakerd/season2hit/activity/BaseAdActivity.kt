/*
 * Computes, for subclasses, an anchored adaptive banner size for the current orientation from the
 * ad container's width in density-independent pixels.
 */
package com.obvenia.xakerd.season2hit.activity

import android.util.DisplayMetrics
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdSize
import com.obvenia.xakerd.season2hit.ViewIds

open class BaseAdActivity : AppCompatActivity() {

    // Adaptive banner size for the ad container's width, or the screen width before layout
    protected val adSize: AdSize
        get() {
            val display = windowManager.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            val density = metrics.density
            // Needs a layout with ViewIds.adViewContainer already set, and reports 0 before that
            // container has been laid out.
            var adWidthPixels = findViewById<FrameLayout>(ViewIds.adViewContainer).width.toFloat()
            if (adWidthPixels == 0f) {
                adWidthPixels = metrics.widthPixels.toFloat()
            }
            // For example, 1080 px at density 2.75 gives 392.7, truncated to 392 dp.
            val adWidth = (adWidthPixels / density).toInt()
            return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth)
        }
}
