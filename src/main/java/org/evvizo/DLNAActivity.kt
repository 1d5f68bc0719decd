/*
 * Activity that shows a content screen with a toolbar, a navigation drawer and a banner ad, and
 * drives a UpnpController. The controller and the factory that builds it sit in the companion
 * object, so they outlive one activity instance and are built only on the first onCreate.
 * Lifecycle callbacks pass pause and resume to both the controller and the ad view. onDestroy also
 * reports a service disconnection through the controller. updateSelection hands selection changes
 * to a fragment nested inside the content container.
 */
package org.evvizo

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.evvizo.controller.factory.DefaultControllerFactory
import org.evvizo.controller.upnp.UpnpController
import org.evvizo.core.ContentUpdateListener
import org.evvizo.model.upnp.ControllerFactory

class DLNAActivity : AppCompatActivity(), ContentUpdateListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the layout inflates with it, and only when
        // themeIndex is 0.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }
        setContentView(R.layout.activity_dlna)
        Log.d("DLNAActivity", "onCreated : $savedInstanceState$controllerFactory$controller")

        // A factory assigned to the shared field before this runs is used instead of the default.
        // The null checks keep an existing controller across recreation, such as a rotation.
        if (controllerFactory == null) {
            controllerFactory = DefaultControllerFactory()
        }

        if (controller == null) {
            controller = controllerFactory!!.createController(this)
        }

        val toolbar = findViewById<Toolbar>(ViewIds.toolbar)
        // The toolbar shows the selected title when a movie is selected, otherwise the season
        // label.
        toolbar.title = if (SeasonState.isMovieSelected) SeasonState.selectedTitle else SeasonState.getSeasonLabel()
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)

        // The is check also fails on null, so the drawer is set up only when a DrawerFragment is
        // present.
        if (supportFragmentManager.findFragmentById(R.id.navigation_drawer) is DrawerFragment) {
            val drawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as DrawerFragment
            drawerFragment.setUp(R.id.navigation_drawer,
                    findViewById<DrawerLayout>(R.id.drawer_layout))
        }

        val adRequest = AdRequest.Builder().build()
        // When isLoadReady() is false, an ad is requested, and on load it replaces the anti_pirate
        // view only if the ad view is still GONE. Otherwise the anti_pirate view is hidden at
        // once.
        if (!AppSettings.isLoadReady()) {
            findViewById<AdView>(ViewIds.ad_view).loadAd(adRequest)

            findViewById<AdView>(ViewIds.ad_view).adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    if (findViewById<AdView>(ViewIds.ad_view) != null  && findViewById<AdView>(ViewIds.ad_view).visibility == View.GONE) {
                        findViewById<AdView>(ViewIds.ad_view).visibility = View.VISIBLE
                        findViewById<View>(ViewIds.anti_pirate).visibility = View.GONE
                    }
                }
            }
        } else {
            findViewById<View>(ViewIds.anti_pirate).visibility = View.GONE
        }

        if (AppSettings.themeIndex == 1)
            findViewById<LinearLayout>(ViewIds.main_layout).setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))

        // Runs in both branches, after the visibility changes above.
        AppHelper.showAdViewPlaceholder(findViewById<AdView>(ViewIds.ad_view), findViewById<TextView>(ViewIds.anti_pirate))
    }

    override fun onDestroy() {
        Log.v("DLNAActivity", "onDestroy activity")
        // The shared controller is paused but not cleared, so the next onCreate reuses it. The
        // disconnection is reported with a null component name.
        controller!!.pause()
        controller!!.getServiceListener().getServiceConnection().onServiceDisconnected(null)
        findViewById<AdView>(ViewIds.ad_view).destroy()
        super.onDestroy()

    }

    override fun onPause() {
        findViewById<AdView>(ViewIds.ad_view).pause()
        super.onPause()

    }

    override fun onResume() {
        Log.v("DLNAActivity", "Resume activity")
        // The controller resumes with this activity before super.onResume, and the ad resumes
        // after it.
        controller!!.resume(this)
        super.onResume()
        findViewById<AdView>(ViewIds.ad_view).resume()

    }

    override fun updateSelection() {
        val fragmentContainer = supportFragmentManager.findFragmentById(R.id.content)
        // Requires a fragment in R.id.content whose child manager holds a ContentDirectoryFragment
        // implementing ContentUpdateListener. Otherwise this throws.
        val fragment = fragmentContainer!!.childFragmentManager.findFragmentById(R.id.ContentDirectoryFragment)
        (fragment as ContentUpdateListener).updateSelection()
    }

    companion object {
        @JvmField
        var controller: UpnpController? = null
        @JvmField
        var controllerFactory: ControllerFactory? = null
    }

}
