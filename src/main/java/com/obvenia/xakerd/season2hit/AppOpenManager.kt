package com.obvenia.xakerd.season2hit

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import java.util.Calendar
import java.util.Date

/**
 * Shows an app-open ad whenever the whole process returns to the foreground. It tracks the latest
 * started or resumed activity so it has something to show the ad on. It registers itself for both
 * callback kinds on construction.
 */
class AppOpenManager(
    myApplication: App,
) : Application.ActivityLifecycleCallbacks, LifecycleObserver {

    private val application: App = myApplication
    private var appOpenAd: AppOpenAd? = null

    private var currentActivity: Activity? = null

    private lateinit var loadCallback: AppOpenAd.AppOpenAdLoadCallback

    /** Keep track of the time an app open ad is loaded to ensure you don't show an expired ad. */
    private var loadTime: Long = 0


    init {
        this.application.registerActivityLifecycleCallbacks(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    /**
     * Caps how many ads can show within appOpenAdWindowMinutes of the last shown ad. It returns false
     * once appOpenAdCount reaches appOpenAdLimit inside that window. An appOpenAdShownMs of 0 means no ad has
     * been shown yet, so it only counts and allows.
     */
    private fun checkFrequencyCap(): Boolean{
        var check = true
        if(AppSettings.appOpenAdShownMs == 0L){ //первый раз запуск приложения
            AppSettings.appOpenAdCount++
        }
        else {
            val currentTime = Calendar.getInstance().time
            // For example, a window of 5 minutes is 300,000 ms, measured from appOpenAdShownMs.
            if(currentTime.time - AppSettings.appOpenAdShownMs >= AppSettings.appOpenAdWindowMinutes*60*1000)
            { //элемент ожидания ограничений завершился
                // The window has passed, so counting restarts at 1, and this show is the first
                // one.
                AppSettings.appOpenAdCount = 1
            }
            else{ //время ожидания ограничения
                if(AppSettings.appOpenAdCount < AppSettings.appOpenAdLimit) {
                    AppSettings.appOpenAdCount++
                }
                else{
                    check = false // hit check false
                }
            }
        }
        return check
    }

    /** Builds an ad request. */
    private fun buildAdRequest(): AdRequest {
        val builder = AdRequest.Builder()
        return builder.build()
    }

    /** Check if ad exists and can be shown. */
    private fun shouldShowAd() : Boolean{
        // Requires a cached ad loaded under 4 hours ago, interfaceMode off, isLoadReady false and
        // appOpenCount above 5. An appOpenAdLimit of 0 means no ad is ever shown.
        if(appOpenAd != null && isAdFresh(4)) {
            if(AppSettings.interfaceMode == 0){
                if (!AppSettings.isLoadReady() && AppSettings.appOpenCount > 5) {
                    if (AppSettings.appOpenAdLimit != 0) { //рекалмные ограничения есть
                        val checkFrequentCap = checkFrequencyCap()
                        if(checkFrequentCap){
                            return true
                        }
                    }
                }
            }
        }
        return false
    }
    /** Check if ad was loaded less than the given number of hours ago. */
    private fun isAdFresh(hours: Long): Boolean {
        // Before the first load, loadTime is 0, so the difference is far above any limit and the
        // ad counts as stale.
        val dateDifference: Long = Date().time - loadTime
        val numMilliSecondsPerHour: Long = 3600000
        return dateDifference <
                (numMilliSecondsPerHour * hours)
    }

    fun loadAd(){
        // A fresh cached ad is kept, so repeated foreground events do not trigger new requests.
        if(appOpenAd != null && isAdFresh(4)) {
            return
        }
        loadCallback = object : AppOpenAd.AppOpenAdLoadCallback() {
            override fun onAdLoaded(ad: AppOpenAd) {
                // Setting loadTime together with the ad keeps isAdFresh measuring from this load.
                appOpenAd = ad
                loadTime = Date().time
            }

            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                super.onAdFailedToLoad(loadAdError)
            }
        }
        val request = buildAdRequest()
       AppOpenAd.load(
            application, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback)
    }


    /** Shows the ad if one isn't already showing. */
    fun showAdIfAvailable() {
        // Only show ad if there is not already an app open ad currently showing
        // and an ad is available.
        if (!isShowingAd && shouldShowAd()) {
            Log.d("AppOpenManager", "Will show ad.")
            val fullScreenContentCallback: FullScreenContentCallback =
                object : FullScreenContentCallback() {
                    override fun onAdDismissedFullScreenContent() {
                        // Set the reference to null so shouldShowAd() returns false.
                        appOpenAd = null
                        isShowingAd = false
                        // The shown ad cannot be reused, so a replacement is requested straight
                        // away.
                        loadAd()
                    }

                    override fun onAdFailedToShowFullScreenContent(adError: AdError) {}

                    override fun onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        isShowingAd = true
                    }
                }
            appOpenAd!!.setFullScreenContentCallback(fullScreenContentCallback)
            appOpenAd!!.show(currentActivity!!)
            // The show time starts the frequency window checked by checkFrequencyCap.
            AppSettings.appOpenAdShownMs = Calendar.getInstance().time.time

        }  else {
            Log.d("AppOpenManager", "Can not show ad.")
            loadAd()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        currentActivity = null
    }

    /**
     * Process-level ON_START fires once when the app as a whole enters the foreground, not for
     * each activity.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        showAdIfAvailable()
        Log.d("AppOpenManager", "onStart")
    }

    companion object {
        /**
         * Kept in the companion, so the flag is shared by every instance of this class.
         */
        private var isShowingAd = false
    }
}
