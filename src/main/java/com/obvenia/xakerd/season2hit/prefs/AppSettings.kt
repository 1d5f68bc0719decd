/*
 * Keeps the app's settings and run state in one process-wide object, so any screen can read them
 * without touching storage. loadPreferences copies stored values from SharedPreferences into the
 * fields. Fields with a private setter change only there, while the public ones may also be
 * assigned elsewhere. The isFirstLaunch call also loads the tabs, theme, account strings and
 * server addresses, so it must run once before those are read, or they keep their initial
 * defaults. resetAdCounters returns the ad counting fields to their starting values.
 */
package com.obvenia.xakerd.season2hit.prefs

import android.content.SharedPreferences
import com.obvenia.xakerd.season2hit.R

object AppSettings {
    /**
     * loadPreferences never reads or writes this flag, so it holds its value only for the current
     * process and starts false again in a new one.
     */
    var dialogShown = false

    var autoSyncMode = 0
        private set

    var passKidsMode = ""
        private set

    var autoCorrectSync = true
        private set

    @JvmField
    var goToLastEpisode = true

    var noAnime = false

    var immersiveMode = true
        private set

    var remoteControl = false
        private set

    /**
     * Read first in loadPreferences, because the default for remoteControl is derived from it.
     */
    var interfaceMode = 0
        private set

    var rateInList = 0
        private set

    @JvmField
    var hdVideo = true

    private var fillVideo = false

    var highlightText = false
        private set

    var exitHome = false
        private set

    var isDataPreferences = true

    var googleDrive = false

    var additionalButtons = false
        private set

    var isLoad = false

    var pauseClick = false
        private set

    var favoriteChangeInList = true
        private set

    var noRepeatUpdate = true
        private set

    var requestPermissions = false
        private set

    var appVersion = ""
        private set

    var alternativeServer = ""
        private set

    var variationServer = ""

    var loadData = ""
        private set

    var siteCookie = ""

    var autoElevation = true

    var notify = true
        private set

    private var dateCheckUpdate = ""

    var preferTranslate = 0
        private set

    @JvmField
    var showHints = true

    private var globalSearch = 0

    var pipHide = true
        private set

    var kidsMode = true
        private set

    /**
     * The tab fields are read only by the first-launch branch of loadPreferences; until then they
     * hold 0, 1, 4 and 4.
     */
    var tabOne = 0

    var tabTwo = 1

    var tabThree = 4

    var tabFour = 4
        private set
    var playerType = 0
        private set

    @JvmField
    var themeIndex = 0
    /**
     * Indexed by the stored "color" value, which must lie in 0..4. The entry at the same index in
     * leanbackThemes is the matching variant, so the two arrays must keep the same order and
     * length.
     */
    private val themeStyles = intArrayOf(
        R.style.AppThemeLight,
        R.style.AppThemeIndigo,
        R.style.AppThemeGray,
        R.style.AppThemeBlue,
        R.style.AppThemeBlackLight
    )
    private val leanbackThemes = intArrayOf(
        R.style.AppThemeLightLeanback,
        R.style.AppThemeIndigoLeanback,
        R.style.AppThemeGrayLeanback,
        R.style.AppThemeBlueLeanback,
        R.style.AppThemeBlackLightLeanback
    )

    /**
     * Stays the first style until a first-launch load picks one by the stored color index.
     */
    @JvmField
    var selectedTheme = themeStyles[0]
    var selectedLeanbackTheme = leanbackThemes[0]
        private set

    var listSerials = 0
        private set

    var windowShow = 0
        private set

    var zoomMode = 0
        private set
    /**
     * The stored "player_buff" value is an index, not a size: for example, 2 selects 500000, and
     * an index outside 0..3 throws during loading.
     */
    private val bufferSizes = arrayOf(50000, 100000, 500000, 1000000)
    private var playerBuffer = bufferSizes[0]

    var oldIcon = false
        private set

    var autoNext = true
        private set

    var seekTime = 2
        private set

    var horizontalSeasonList = true
        private set

    var autoCheckUpdate = true
        private set

    var buffShow = true
        private set

    var subtitle = true
        private set

    private var fastAccess = true

    private var autoSyncData = false

    var autoSyncShData = false
        private set

    private var autoSyncShPreAsk = true
    /**
     * Fixed at false; unlike the other fields, these cannot be reassigned.
     */
    val isTestBuild = false
    val isDebugBuild = false
    var highlightTag = ""
        private set

    var currentServer = ""

    /**
     * Not loaded from storage here, so each process starts with this value.
     */
    var siteUrl = "https://appserver.example"

    var interstitialLimit = 1

    var interstitialWindowMinutes = 10

    var tvAdMode = 1

    var appTime = ""

    var appKey = ""

    var appId = ""
        private set

    var appSvid1 = ""

    var appUser = ""

    var shUser = ""

    var shHash = ""
    /**
     * variationServerDefault is both the fallback when "variation_server" is missing and the
     * replacement for the retired value in loadPreferences.
     */
    val defaultServer = "https://appserver.example"
    val variationServerDefault = "appserver.example/get"
    var appOpenAdLimit = 0
    var appOpenAdWindowMinutes = 0
    var appOpenCount = 0
    /**
     * resetAdCounters zeroes these two Long values together with the two counts below.
     * appOpenCount is not reset there and is reloaded from "count_app_open" instead.
     */
    var interstitialShownMs: Long = 0
    var appOpenAdShownMs: Long = 0
    var interstitialCount = 0
    var appOpenAdCount = 0

    /**
     * This sort flag and the screen flags below are not read from storage, so they start false in
     * every process.
     */
    var isFeedSorted = false

    var isFavoriteSorted = false

    var isWatchNowSorted = false

    var isMovieFavoriteSorted = false

    var isMovieHistorySorted = false

    var isHistorySorted = false

    var isSeeLaterSorted = false

    var isOfflineVideoSorted = false

    var isTvActivityOpen = false

    var isRestartNeeded = false

    var isSearchOpen = false

    var isSwipeEnabled = false
    /**
     * Reads every key with a default, so a missing key yields that default rather than failing. A
     * plain call refreshes only the first group and leaves the tab, theme, account and server
     * fields as they were; the block under isFirstLaunch runs only when the flag is true.
     */
    fun loadPreferences(pref: SharedPreferences, isFirstLaunch: Boolean = false) {
        interfaceMode = pref.getInt("interface_mode", 0)
        playerType = pref.getInt("player", 0)
        playerBuffer = bufferSizes[pref.getInt("player_buff", 0)]
        windowShow = pref.getInt("window_show", 0)
        zoomMode = pref.getInt("zoom_mode", 0)
        oldIcon = pref.getBoolean("old_icon", false)
        autoNext = pref.getBoolean("auto_next", true)
        horizontalSeasonList = pref.getBoolean("horizontal_list_seasons", true)
        buffShow = pref.getBoolean("buff_show", true)
        subtitle = pref.getBoolean("subtitle", true)
        fastAccess = pref.getBoolean("fast_access", true)
        autoSyncMode = pref.getInt("auto_sync", 0)
        seekTime = pref.getInt("seek_time", 2)
        autoSyncData = pref.getBoolean("auto_sync_data", false)
        autoSyncShData = pref.getBoolean("auto_sync_sh_data", false)
        autoSyncShPreAsk = pref.getBoolean("auto_sync_sh_pre_ask", true)
        autoCorrectSync = pref.getBoolean("auto_correct_sync_problem", true)
        hdVideo = pref.getBoolean("hd_video", true)
        pauseClick = pref.getBoolean("pause_click", false)
        fillVideo = pref.getBoolean("fill_video", false)
        googleDrive = pref.getBoolean("is_google_drive", false)
        isDataPreferences = pref.getBoolean("is_data_preferences", true)
        preferTranslate = pref.getInt("prefer_translate", 0)
        autoElevation = pref.getBoolean("auto_elevation", true)
        notify = pref.getBoolean("notify", true)
        // getString with a non-null default returns that default when the key is absent, so the
        // non-null assertion only narrows the platform type.
        siteCookie = pref.getString("site_cookie", "")!!
        globalSearch = pref.getInt("global_search", 0)
        pipHide = pref.getBoolean("pip_hide", true)
        immersiveMode = pref.getBoolean("immersive_mode", true)
        goToLastEpisode = pref.getBoolean("go_to_last_episode", true)
        noAnime = pref.getBoolean("no_anime", false)
        highlightText = pref.getBoolean("highlight_text", false)
        appOpenCount = pref.getInt("count_app_open", 0)
        additionalButtons = pref.getBoolean("additional_buttons", false)
        // Must stay after the interface_mode read. When no remote_control value is stored, a
        // non-zero interfaceMode such as 1 turns remote control on, and 0 keeps it off.
        remoteControl = pref.getBoolean("remote_control", interfaceMode != 0)
        if (isFirstLaunch) {
            tabOne = pref.getInt("tab_one", 0)
            tabTwo = pref.getInt("tab_two", 1)
            tabThree = pref.getInt("tab_three", 4)
            tabFour = pref.getInt("tab_four", 4)
            listSerials = pref.getInt("list_serials", 0)
            themeIndex = pref.getInt("theme", 0)
            // Depends on themeIndex and listSerials read just above, so these lines must keep
            // their order. Only theme 0 together with list_serials 0 selects the bold tag; any
            // other pair, such as theme 1 with list 0, selects the plain font tag.
            highlightTag =
                if (themeIndex == 0 && listSerials == 0) "<b><font color=\"#FFFFFF\">" else "<font color=\"#FF9800\">"
            // Both theme arrays are indexed by the same "color" value, which keeps the normal and
            // leanback themes in step.
            selectedTheme = themeStyles[pref.getInt("color", 0)]
            selectedLeanbackTheme = leanbackThemes[pref.getInt("color", 0)]
            appVersion = pref.getString("app_version", "")!!
            requestPermissions = pref.getBoolean("request_permissions", false)
            favoriteChangeInList = pref.getBoolean("favorite_change_in_list", true)
            isLoad = pref.getBoolean("is_load", false)
            loadData = pref.getString("load_data", "")!!
            noRepeatUpdate = pref.getBoolean("no_repeat_update", true)
            dateCheckUpdate = pref.getString("date_check_update", "")!!
            appTime = pref.getString("app_time", "")!!
            appKey = pref.getString("app_key", "")!!
            appId = pref.getString("app_id", "")!!
            appSvid1 = pref.getString("app_svid1", "")!!
            appUser = pref.getString("app_user", "")!!
            shUser = pref.getString("sh_user", "")!!
            shHash = pref.getString("sh_hash", "")!!
            kidsMode = pref.getBoolean("kids_mode", false)
            rateInList = pref.getInt("rate_in_list", 0)
            passKidsMode = pref.getString("pass_kids_mode", "")!!
            autoCheckUpdate = pref.getBoolean("auto_check_update", true)
            exitHome = pref.getBoolean("exit_home", false)
            alternativeServer = pref.getString("alternative_server", "cameleo.xyz/r?url=seasonvar.ru")!!
            variationServer = pref.getString("variation_server", variationServerDefault)!!
            // A stored retired server is replaced by the default one and saved back
            if (variationServer == "legacy-api.example/get") {
                variationServer = variationServerDefault
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so later reads in this run already see the default.
                pref.edit().putString("variation_server", variationServer).apply()
            }
        }
    }

    /**
     * fastAccess is private, so this is the only way to read it from outside.
     */
    fun isFastAccess(): Boolean {
        return fastAccess
    }

    /**
     * Sets the counts and shown times to 0, and the limits, windows and tvAdMode back to the
     * values the fields start with (1, 0, 10, 0 and 1), so counting restarts from the initial
     * state.
     */
    fun resetAdCounters() {
        interstitialShownMs = 0
        appOpenAdShownMs = 0
        interstitialCount = 0
        appOpenAdCount = 0
        interstitialLimit = 1
        appOpenAdLimit = 0
        interstitialWindowMinutes = 10
        appOpenAdWindowMinutes = 0
        tvAdMode = 1
    }

    /**
     * Returns the flag read from "is_load" on first launch. isLoad is also public, so a direct
     * assignment changes what this returns.
     */
    fun isLoadReady(): Boolean {
        return isLoad
    }

    // Switches of the settings panel (layout fragment_setting), held for this run
    var homeFirst = false
    var favOn = false
    var onlySeen = false
    var onlyUpdate = false
    var updateFavPush = false
    var isNewHistory = false
    var historyOnOff = false
    var warning = false
    var newOn = false
    var subs = false
    var backgroundEnabled = false
    var darkTheme = false
    var defaultTracks = false
    var autoScanEnable = false
    var autoBlockEnable = false
    var autoBlockFullEnable = false

    // Set once the account has joined the enjoy Beta (EnjoyMessageActivity), held for this run
    var betaSigned = false
}
