/*
 * Shows one fragment, supplied by a subclass's createFragment(), above a banner AdView. onCreate
 * applies the theme and inflates the layout. It adds the fragment only when none was restored,
 * then builds the AdView and either loads it or hides the anti_pirate text, depending on
 * AppSettings. The pause, resume and destroy callbacks pass lifecycle changes to that same AdView.
 */
package com.obvenia.xakerd.season2hit

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.obvenia.xakerd.season2hit.activity.BaseAdActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper

/**
 * Base activity hosting a single fragment together with a banner [AdView].
 */
abstract class AdFragmentActivity : BaseAdActivity() {

    private lateinit var adView: AdView

    /**
     * Called from onCreate only when no fragment is in fragmentContainer, so subclasses must set
     * any fields it reads before calling super.onCreate.
     */
    protected abstract fun createFragment(): Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setTheme runs before setContentView so the inflated views use the selected theme; any
        // themeIndex other than 0 keeps the current theme.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }
        setContentView(R.layout.activity_fragment)

        val fm = supportFragmentManager
        // After a configuration change the manager restores the earlier fragment, so a non-null
        // result skips adding a duplicate.
        var fragment = fm.findFragmentById(R.id.fragmentContainer)

        if (fragment == null) {
            fragment = createFragment()
            fm.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()
        }

        adView = AdView(this)
        val adViewContainer = findViewById<FrameLayout>(R.id.ad_view_container)
        adViewContainer.addView(adView)
        adView.adUnitId = "YOUR_AD_UNIT_ID"
        adView.adSize = adSize

        val adRequest = AdRequest.Builder().build()

        // When isLoadReady() is true no request is sent and only the anti_pirate text is hidden.
        if (!AppSettings.isLoadReady()) {
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // The text is swapped for the banner only while the container is still GONE.
                    if (findViewById<FrameLayout>(R.id.ad_view_container).visibility == View.GONE) {
                        findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.anti_pirate).visibility = View.GONE
                    }
                }
            }
        } else {
            findViewById<TextView>(R.id.anti_pirate).visibility = View.GONE
        }
        if (AppSettings.themeIndex == 1) {
            findViewById<LinearLayout>(R.id.mainLayout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        }

        AppHelper.showAdPlaceholder(findViewById<FrameLayout>(R.id.ad_view_container), findViewById<TextView>(R.id.anti_pirate))
    }

    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }
}
