/*
 * Hosts the TV browse screen. onCreate loads preferences into AppSettings, attaches a
 * TvBrowseFragment, starts the download service, runs native initialization and the ad SDK, and
 * ends in checkVersionAndPermissions, which fetches keys and the site URL in the background. The
 * URL result goes to handleSiteUrl, which may fetch a cookie through loadSiteData and refreshes
 * the fragment once it is attached. The callback classes carry background results back to the UI
 * thread. loadAdIfNeeded, loadInterstitialAd and showAd share the interstitialAd and adLoading
 * fields, and back presses on the headers view may sync or back up data before leaving.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.player.DemoDownloadService
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.service.ServiceNotification
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import com.obvenia.xakerd.season2hit.util.NetworkClient
import com.obvenia.xakerd.season2hit.util.NumberProgressDialog
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import com.obvenia.xakerd.season2hit.util.resetFavoriteMessages
import com.google.android.gms.security.ProviderInstaller
import org.jetbrains.anko.activityUiThread
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.util.Calendar

class TvActivity : AppCompatActivity(), PagedContentHost {
    companion object {
        /**
         * Loads the native library when the class is first initialized, so the external initMain
         * is bound before onCreate calls it.
         */
        init {
            System.loadLibrary("native-lib")
        }

        /**
         * With storage permission, copies the database and the Preferences file on a background
         * thread, then posts BackupFinishCallback to the UI thread to optionally open Drive and
         * finish. Without permission it only requests it, and the activity stays open.
         */
        private fun backupDatabase(activity: TvActivity, googleDrive: Boolean) {
            if (AppHelper.hasStoragePermissions(activity)) {
                activity.doAsync(task = {
                    DatabaseCopier(activity)
                        .backup(
                            "//databases//sh2.db",
                            "//shared_prefs//Preferences.xml"
                        )
                    activityUiThread(BackupFinishCallback(googleDrive, activity))
                })
            } else {
                AppHelper.requestStoragePermissions(activity)
            }
        }

        /**
         * No-op MobileAds initialization listener; the status is ignored.
         */
        @JvmStatic
        private fun emptyCallback(initializationStatus: InitializationStatus?) {
        }

        @JvmStatic
        private fun handleSiteUrl(activity: TvActivity, url: String) {
            // Any result other than "block" becomes the current server; "block" skips every step
            // below.
            if (url != "block") {
                AppSettings.currentServer = url
                // The notification service starts only when both settings are on; onDestroy stops
                // it on API 26 and above.
                if (AppSettings.autoElevation && AppSettings.notify) {
                    activity.startService(Intent(activity, ServiceNotification::class.java))
                }
                // Shows the progress dialog and fetches the cookie only when needed; see
                // loadSiteData.
                activity.loadSiteData()
                // Poll until the browse fragment is attached, then refresh it on the UI thread
                activity.doAsync(task = {
                    do {
                        val fragment =
                            activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                        // The check repeats on the background thread until the fragment is found,
                        // and the loop ends in that same pass, so exactly one refresh is posted.
                        if (fragment is TvBrowseCallbacks) {
                            activityUiThread(RefreshFragmentOnUrlCallback(fragment))
                        }
                    } while (fragment !is TvBrowseCallbacks)
                })
                // filmUrl comes from the launch intent's data, so a deep-linked film opens only
                // after a server has been accepted.
                if (activity.filmUrl.isNotEmpty()) {
                    activity.startActivity(
                        PageFilmActivity.createIntent(
                            activity,
                            activity.filmUrl,
                            null,
                            isNew = true
                        )
                    )
                }
            }
        }

        /**
         * Shows a non-cancelable progress dialog and hands it to AppHelper.syncWithAccount
         * together with a lambda that finishes the activity.
         */
        @JvmStatic
        internal fun showExitDialog(activity: TvActivity) {
            val progressDialog = NumberProgressDialog(activity)
            progressDialog.setDialogCancelable(false)
            progressDialog.setDialogCanceledOnTouchOutside(false)
            progressDialog.showDialog()
            AppHelper.syncWithAccount(activity, progressDialog) { activity.finish() }
        }
    }

    /**
     * Valid only after onCreate has assigned progressDialog.
     */
    override fun getProgressDialog(): LoadingDialog {
        return progressDialog
    }

    /**
     * Saving is considered only when the browse fragment shows its headers; otherwise the default
     * back handling runs.
     */
    override fun onBackPressed() {
        if ((fragment as TvBrowseCallbacks).headersShown) {
            // Only autoSyncMode 1 or 2 leads to sync or backup; any other mode leaves normally.
            if (AppSettings.autoSyncMode == 1 || AppSettings.autoSyncMode == 2) {
                // With data sync on and a hash present, the server status is checked off the UI
                // thread: 200 leads to the sync-and-exit dialog, and any other code finishes at
                // once.
                if (AppSettings.autoSyncShData && AppSettings.shHash.isNotEmpty()) {
                    doAsync(task = {
                        if (NetworkClient.checkStatus().second == 200)
                            uiThread(ExitAfterCheckCallback(this@TvActivity))
                        else
                            finish()
                    })
                } else if (AppSettings.autoCorrectSync) {
                    // Otherwise, with autoCorrectSync, the user is asked about a Drive or local
                    // backup; declining runs the default back handling.
                    AppHelper.showConfirmDialog(this,
                        if (AppSettings.googleDrive)
                            R.string.save_to_google_drive else R.string.save_to_local_drive,
                        null,
                        positiveFunction = {
                            backupDatabase(this, AppSettings.googleDrive)
                        },
                        negativeFunction = { super.onBackPressed() },
                        showCancel = true)
                } else {
                    // Without confirmation it backs up directly, and the destination follows
                    // AppSettings.googleDrive.
                    backupDatabase(this, AppSettings.googleDrive)
                }
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created before anything can reach it through getProgressDialog or LoadSiteDataCallback.
        progressDialog = LoadingDialog(this)
        progressDialog.setDialogCancelable(false)
        progressDialog.setDialogCanceledOnTouchOutside(false)
        AppSettings.isTvActivityOpen = true

        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        val additionalPreferences =
            getSharedPreferences("AdditionalPreferences", Context.MODE_PRIVATE)
        // When preferences_updated is set in AdditionalPreferences, load_data and is_load are
        // copied into the main file and the flag is removed, so the copy happens once per update.
        if (additionalPreferences.getBoolean("preferences_updated", false)) {
            val version = additionalPreferences.getString("load_data", "")
            val updateRequired =
                additionalPreferences.getBoolean("is_load", false)
            additionalPreferences.edit().remove("preferences_updated").apply()
            preferences.edit().putBoolean("is_load", updateRequired)
                .putString("load_data", version).apply()
        }
        // Runs after that copy, so it reads a main file that already holds the moved values.
        AppSettings.loadPreferences(preferences, true)
        // Counts launches and persists the new total under count_app_open.
        AppSettings.appOpenCount = AppSettings.appOpenCount + 1
        preferences.edit().putInt("count_app_open", AppSettings.appOpenCount).apply()
        AppSettings.isRestartNeeded = false
        // The theme must be set before setContentView to apply to the inflated layout.
        if (AppSettings.themeIndex == 0)
            setTheme(AppSettings.selectedLeanbackTheme)
        else
            setTheme(R.style.AppThemeBlackLeanback)

        setContentView(R.layout.activity_tv)

        // Reuses a fragment restored by the manager, or adds a new TvBrowseFragment. commit is
        // asynchronous, which is why the later polling loops wait for findFragmentById to return
        // it.
        initFragment()
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // The security provider update and the ad SDK initialization run only while isLoadReady is
        // false; provider install errors are swallowed.
        if (!AppSettings.isLoadReady())
            try {
                ProviderInstaller.installIfNeeded(applicationContext)
            } catch (ignored: Exception) {
            }

        // Keeps only the last path segment of the launch URI: ".../serial/abc" gives "abc". A URI
        // ending in "/" gives an empty string, and then no film opens.
        intent.data?.let {
            filmUrl = it.toString().split("/").last()
        }
        // noAnime resets the site and variation servers to their defaults.
        if (AppSettings.noAnime) {
            AppSettings.siteUrl = AppSettings.defaultServer
            AppSettings.variationServer = AppSettings.variationServerDefault
        }
        // When the platform refuses the plain service start with IllegalStateException, the
        // foreground variant is used instead.
        try {
            DownloadService.start(this, DemoDownloadService::class.java)
        } catch (e: IllegalStateException) {
            DownloadService.startForeground(this, DemoDownloadService::class.java)
        }

        if (!AppSettings.isLoadReady()) {
            MobileAds.initialize(this) { initializationStatus ->
                emptyCallback(initializationStatus)
            }
        }

        // The native library was already loaded by the companion init block.
        initMain(this, AesCryptographer())
        // Sets dialogShown and starts the first interstitial load.
        enableAdsAndLoad()
        checkVersionAndPermissions()
    }

    external fun initMain(context: Context, cryptographer: AesCryptographer)

    private var firebaseAnalytics: FirebaseAnalytics? = null
    private var interstitialAd: InterstitialAd? = null
    /**
     * True while a load is in flight; loadAdIfNeeded sets it and both load callbacks clear it.
     */
    private var adLoading: Boolean = false
    /**
     * Set by initFragment; onBackPressed and reloadFragment cast it to TvBrowseCallbacks.
     */
    private var fragment: Fragment? = null
    internal lateinit var progressDialog: LoadingDialog
    internal lateinit var preferences: SharedPreferences
    /**
     * The last path segment of the launch URI, or empty.
     */
    private var filmUrl: String = ""

    override fun onResume() {
        super.onResume()
        // Each resume requests an interstitial even if one is held or loading, because this call
        // bypasses the adLoading check in loadAdIfNeeded.
        loadInterstitialAd()
        // onCreate clears this flag, so the dialog appears only if it was set after creation.
        // RestartLaterAction clears it again.
        if (AppSettings.isRestartNeeded) {
            AppHelper.showRestartDialog(this, RestartLaterAction)
        }
    }

    override fun onDestroy() {
        // Stops the notification service only on API 26 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopService(Intent(this, ServiceNotification::class.java))
        }
        AppSettings.isTvActivityOpen = false
        super.onDestroy()
    }

    private fun enableAdsAndLoad() {
        AppSettings.dialogShown = true
        loadAdIfNeeded()
    }

    private fun loadInterstitialAd() {
        val adRequest =
            AdRequest.Builder()
                .build()
        // The ad unit is chosen by whether interfaceMode is 1.
        val adUnitId = if (AppSettings.interfaceMode == 1)
            "=-0000000000000000/0000000001"
        else
            "=-0000000000000000/0000000002"
        // The result arrives asynchronously; until then interstitialAd keeps its previous value.
        InterstitialAd.load(this, adUnitId, adRequest,
            object : InterstitialAdLoadCallback() {
                // Both outcomes clear adLoading, the in-flight flag set by loadAdIfNeeded, so a
                // later load can be requested.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    adLoading = false
                }

                override fun onAdLoaded(interstitial: InterstitialAd) {
                    interstitialAd = interstitial
                    adLoading = false
                }
            })
    }

    /**
     * Returns true only with a network and a known server. With a network but no server it shows a
     * toast and reruns checkVersionAndPermissions to resolve one; with no network it only shows a
     * toast.
     */
    override fun canLoadMore(): Boolean {
        val isNetworkAvailable = AppHelper.isNetworkAvailable(this)
        if (isNetworkAvailable && AppSettings.currentServer.isNotEmpty())
            return true
        if (isNetworkAvailable) {
            val localizedString = getString(R.string.try_join_to_server)
            Toast.makeText(this, localizedString, Toast.LENGTH_SHORT).show()
            checkVersionAndPermissions()
        } else {
            Toast.makeText(this, R.string.join_in_network, Toast.LENGTH_SHORT).show()
        }
        return false
    }

    /**
     * Relies on initFragment having set a TvBrowseCallbacks fragment; the cast throws otherwise.
     */
    internal fun reloadFragment() {
        (fragment as TvBrowseCallbacks).refresh()
    }

    /**
     * Calls onComplete directly or later through the ad callbacks or PageBackCallback, so callers
     * continue after any ad.
     */
    override fun showAd(onComplete: () -> Unit) {
        // Free mode means interfaceMode 1 together with tvAdMode 0, and it shows the promo screen
        // instead of an interstitial.
        val isFreeMode = AppSettings.interfaceMode == 1 && AppSettings.tvAdMode == 0
        // When isLoadReady is true, no ad of any kind is shown.
        if (AppSettings.isLoadReady()) {
            onComplete()
            return
        }
        val ad = interstitialAd
        // checkAndCountAttempt runs only after the other conditions pass, so it is evaluated at
        // most once per call. For example, with an ad held and free mode off, a false result falls
        // through to the last branch without a second count.
        if (ad != null && !isFreeMode && AppHelper.checkAndCountAttempt()) {
            ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
                // After dismissal the used ad is dropped and a new one requested before
                // continuing.
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    loadInterstitialAd()
                    onComplete()
                }

                // A failed show drops the ad without reloading; the next showAd then starts a load
                // through its last branch.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    interstitialAd = null
                    onComplete()
                }

                override fun onAdShowedFullScreenContent() {
                    // Stores the show time in epoch milliseconds.
                    AppSettings.interstitialShownMs = (Calendar.getInstance().time).time
                }
            })
            interstitialAd?.show(this)
        } else if (isFreeMode && AppHelper.checkAndCountAttempt()) {
            AppSettings.interstitialShownMs = (Calendar.getInstance().time).time
            // The promo screen is counted and timestamped like an interstitial; onComplete runs
            // when it is dismissed.
            startActivity(
                PromoTvActivity.LAUNCHER.createIntent(
                    this,
                    PageBackCallback(onComplete)
                )
            )
        } else {
            // With no ad held a load starts for next time, and the caller is not kept waiting.
            if (interstitialAd == null)
                loadAdIfNeeded()
            onComplete()
        }
    }

    private fun initFragment() {
        val fm = supportFragmentManager
        fragment = fm.findFragmentById(R.id.fragmentContainer)

        if (fragment == null) {
            fragment = TvBrowseFragment()
            fm
                .beginTransaction()
                .add(R.id.fragmentContainer, fragment as Fragment)
                .commit()
        }
    }

    private fun loadAdIfNeeded() {
        // adLoading acts as a load-in-progress flag, so requests never overlap.
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            loadInterstitialAd()
        }
    }

    private fun checkVersionAndPermissions() {
        val appVersion = AppSettings.appVersion
        // The current version is stored first, so the what's-new dialog appears once per version.
        if (appVersion != getString(R.string.current_version)) {
            preferences.edit().putString("app_version", getString(R.string.current_version))
                .apply()
            AppHelper.showConfirmDialog(this,
                R.string.wats_new_text,
                AppHelper.fromHtmlText(AppHelper.readAssetText(this, "whats_new")))
        } else {
            // The permission prompt is skipped on a run that shows what's new, and for good once
            // the user declines, which sets request_permissions.
            if (!AppSettings.requestPermissions) {
                if (!AppHelper.hasLocationPermission(this)) {
                    AppHelper.showConfirmDialog(this,
                        R.string.request_permissions,
                        positiveFunction = {
                            AppHelper.requestStoragePermissions(this)
                        }, negativeFunction = {
                            preferences.edit().putBoolean("request_permissions", true).apply()
                        },
                        showCancel = true, message = AppHelper.fromHtmlText(getString(R.string.request_permissions_message)))
                }
            }
        }
        val isNetworkAvailable = AppHelper.isNetworkAvailable(this)
        if (isNetworkAvailable) {
            // Without appSvid1, HD servers are fetched instead of keys.
            if (AppSettings.appSvid1.isEmpty()) {
                AppHelper.fetchHdServers(this, preferences)
            } else {
                // This value only turns hints on, and no keys are fetched.
                if (AppSettings.appSvid1 == "seasonhit_svid") {
                    AppSettings.showHints = true
                } else {
                    doAsync(task = {
                        try {
                            // The default server is used for the key fetch only if the check URL
                            // answers without a proxy with text containing "API"; otherwise
                            // variationServer is used.
                            val defaultServerIsValid = AppHelper.isUrlValid(getString(
                                R.string.seasonvar_check_server_url),
                                allowProxy = false,
                                textShouldContain = "API")
                            val keys =
                                NetworkClient.fetchKeys(
                                    AppSettings.appSvid1,
                                    AppSettings.appId,
                                    if (defaultServerIsValid) getString(R.string.default_server_url) else AppSettings.variationServer
                                )
                            // A NullPointerException during the fetch is caught below, and no keys
                            // are delivered.
                            activityUiThread(
                                SiteKeyCallback(this@TvActivity, keys.first, keys.second)
                            )
                        } catch (ignored: NullPointerException) {
                        }
                    })
                }
            }
            // noAnime opens search mode before the source loads.
            if (AppSettings.noAnime)
                AppSettings.isSearchOpen = true
            // The loaded site URL is passed to handleSiteUrl.
            AppHelper.loadSourceAsync(
                this, preferences, updateUI = { result -> handleSiteUrl(this, result) })
        } else {
            Toast.makeText(this, R.string.join_in_network, Toast.LENGTH_SHORT).show()
            // Poll until the browse fragment is attached, then repopulate it on the UI thread
            doAsync(task = {
                do {
                    val fragment =
                        supportFragmentManager.findFragmentById(R.id.fragmentContainer)
                    if (fragment is TvBrowseCallbacks) {
                        activityUiThread(RefreshFragmentCallback(fragment))
                    }
                } while (fragment !is TvBrowseCallbacks)
            })
        }
    }

    private fun loadSiteData() {
        // Runs only with autoElevation on and no stored cookie. It shows the dialog, computes the
        // cookie off the UI thread, marks favorites as sorted, and LoadSiteDataCallback then saves
        // the cookie, dismisses the dialog and refreshes the fragment.
        if (AppSettings.autoElevation && AppSettings.siteCookie.isEmpty()) {
            progressDialog.showDialog()
            doAsync(task = {
                val cookie = this@TvActivity.resetFavoriteMessages()
                AppSettings.isFavoriteSorted = true
                activityUiThread(LoadSiteDataCallback(this@TvActivity, cookie)) })
        }
    }
}
