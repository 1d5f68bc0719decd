/*
 * Hosts a MainGridFragment that receives the Launcher's extras as arguments. Through showAd it
 * decides whether an action first goes behind an interstitial ad or the promo screen. An
 * interstitial is requested on create and on each resume and is kept in interstitialAd until
 * shown. showAd always ends by running the given action: at once, after the ad closes or fails to
 * show, or when PromoTvActivity reports that it was dismissed.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import java.util.Calendar

class VerticalGridActivity : AppCompatActivity(), AdsInterface {

    private var interstitialAd: InterstitialAd? = null
    private var adLoading = false

    companion object {

        private val TYPE_KEY = "type"
        private val TITLE_KEY = "title"
        private val URL_KEY = "url"
        private val QUERY_KEY = "query"

        val LAUNCHER = Launcher()
    }

    class Launcher() {

        val typeKey: String
            get() = VerticalGridActivity.TYPE_KEY

        val titleKey: String
            get() = VerticalGridActivity.TITLE_KEY

        val urlKey: String
            get() = VerticalGridActivity.URL_KEY

        val queryKey: String
            get() = VerticalGridActivity.QUERY_KEY

        fun createIntent(
            context: Context,
            type: ContentCategory,
            title: String = "SeasonHit",
            url: String = "",
            query: String = ""
        ): Intent {
            val intent = Intent(context, VerticalGridActivity::class.java)
            // The category travels as its ordinal, so the reader must map it back with the same
            // enum order, and reordering ContentCategory changes what these intents mean.
            intent.putExtra(typeKey, type.ordinal)
            intent.putExtra(titleKey, title)
            intent.putExtra(urlKey, url)
            intent.putExtra(queryKey, query)
            return intent
        }
    }

    private fun addContentFragment() {
        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
        if (currentFragment == null) {
            val newFragment = MainGridFragment()
            newFragment.arguments = intent.extras
            fragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, newFragment)
                .commit()
        }
    }

    private fun loadAdIfNeeded() {
        // Skips when a request is pending or an ad is already held, so this path starts at most
        // one request at a time.
        if (adLoading || interstitialAd != null) return
        adLoading = true
        loadInterstitial()
    }

    private fun loadAdOnCreate() {
        loadAdIfNeeded()
    }

    private fun loadInterstitial() {
        val request = AdRequest.Builder().build()
        val adUnit = if (AppSettings.interfaceMode == 1) "=-0000000000000000/1111111111"
        else "=-0000000000000000/2222222222"

        InterstitialAd.load(
            this,
            adUnit,
            request,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitial: InterstitialAd) {
                    interstitialAd = interstitial
                    adLoading = false
                }

                // adLoading is cleared on failure too, so a later loadAdIfNeeded can retry.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    adLoading = false
                }
            }
        )
    }

    override fun showAd(func: () -> Unit) {
        val isTvMode = AppSettings.interfaceMode == 1
        // Free mode means TV mode with tvAdMode 0. It shows the promo screen instead of an
        // interstitial.
        val isFreeMode = isTvMode && AppSettings.tvAdMode == 0

        // When isLoadReady is true, nothing is shown and the action runs immediately.
        if (AppSettings.isLoadReady()) func()
        else {
            // checkAndCountAttempt is evaluated last, so it is called only after an ad is loaded
            // and free mode is off.
            if (interstitialAd != null && !isFreeMode && AppHelper.checkAndCountAttempt()) {
                interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {

                    override fun onAdDismissedFullScreenContent() {
                        interstitialAd = null
                        // A shown ad cannot be shown again, so a new one is requested before the
                        // action runs.
                        loadInterstitial()
                        func()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                        // Called when ad fails to show.
                        interstitialAd = null
                        func()
                    }

                    override fun onAdShowedFullScreenContent() {
                        AppSettings.interstitialShownMs =
                            Calendar.getInstance().time.time
                    }
                })
                interstitialAd?.show(this@VerticalGridActivity)
            } else if (isFreeMode && AppHelper.checkAndCountAttempt()) {
                AppSettings.interstitialShownMs =
                    Calendar.getInstance().time.time
                // The action is wrapped in DismissCallback and runs only when the promo screen is
                // closed after its countdown.
                startActivity(PromoTvActivity.LAUNCHER.createIntent(this, DismissCallback(func)))
            } else {
                // Fallback: nothing is shown, a load starts if no ad is held, and the action runs
                // right away.
                if (interstitialAd == null) {
                    loadAdIfNeeded()
                }
                func()
            }
        }
    }

    class DismissCallback(private val action: () -> Unit) : DismissListener {

        override fun onDismissed() {
            action()
        }
    }

    override fun onBackPressed() {
        AppSettings.apply {
            isMovieFavoriteSorted = true
            isOfflineVideoSorted = true
            isFavoriteSorted = true
            isHistorySorted = true
            isSeeLaterSorted = true
        }

        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (AppSettings.themeIndex == 0)
            setTheme(AppSettings.selectedLeanbackTheme)
        else
            setTheme(R.style.AppThemeBlackLeanback)

        setContentView(R.layout.vertical_grid_activity)
        addContentFragment()
        loadAdOnCreate()
    }

    override fun onResume() {
        super.onResume()
        // Requests a new interstitial on every resume and replaces interstitialAd when it loads.
        loadInterstitial()
    }
}
