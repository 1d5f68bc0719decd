/*
 * Runs a full-screen ExoPlayer video screen that subclasses extend with their own media list and
 * saved positions. onCreate reads the intent into arrayUri and wires up gestures, the volume and
 * brightness bars, an ad banner and a call-state listener. initializePlayer then builds media
 * items from the intent, creates and prepares the player, while releasePlayer tears it down and
 * keeps the track parameters, window and position in fields so the next build, or a restored
 * Bundle, resumes there. Which lifecycle callbacks build and release the player depends on the API
 * level. PlayerEventListener feeds player events back into the buffering overlay, the resume
 * prompt, the banner layout and the subclass's nextVideoAction.
 */
package com.obvenia.xakerd.season2hit.player

import android.annotation.TargetApi
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.util.Pair
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.drm.FrameworkMediaDrm
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.activity.BaseAdActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import kotlinx.android.synthetic.main.player_activity.*
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

/**
 * Subclasses supply the media list, saved positions and the move to another item. This class owns
 * the player, its lifecycle and the touch, key, volume and brightness controls.
 */
abstract class BasePlayerActivity : BaseAdActivity(), StyledPlayerControlView.VisibilityListener, PlayerGestureCallbacks,
    SeekBar.OnSeekBarChangeListener {

    /**
     * Brightness moves by this many units of the 0–255 bar per swipe.
     */
    private val brightnessStep = 15
    /**
     * Seek-button jumps in milliseconds, indexed by AppSettings.seekTime. For example, index 2
     * gives 15000, a 15 s jump.
     */
    private val seekIntervals = arrayOf(5000, 10000, 15000, 30000, 40000, 60000)
    /**
     * Read once when the activity object is constructed, so a changed setting only applies to a
     * new instance. An index outside 0..5 throws during construction.
     */
    private val seekIntervalMs = seekIntervals[AppSettings.seekTime]
    /**
     * True until the volume bar's first progress change, which is applied without the system
     * volume panel.
     */
    private var firstVolumeChange = true
    /**
     * Whether the buffering overlay is showing. It starts true because onCreate shows the overlay,
     * and the checks against it make the overlay and its timer change only on a real transition.
     */
    private var progressShown = true
    private var player: SimpleExoPlayer? = null
    private var adsLoader: ImaAdsLoader? = null

    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Kept apart from the selector so the parameters survive releasePlayer and the saved-instance
     * Bundle and can seed the next selector.
     */
    private var trackSelectorParameters: DefaultTrackSelector.Parameters? = null

    /**
     * Built from the intent whenever a new player is created; releasePlayer empties it.
     */
    private var mediaItems: List<MediaItem>? = null
    private lateinit var dataSourceFactory: DataSource.Factory

    protected lateinit var sPref: SharedPreferences
    /**
     * Source URIs for parseIntent, set in onCreate and onNewIntent from the uri_list extra,
     * getDefaultUris or the intent data.
     */
    protected lateinit var arrayUri: Array<Uri>
    /**
     * Set back to 0 by onNewIntent; this class does not otherwise read or change it.
     */
    protected var currentIndex: Int = 0

    /**
     * When true, the left-side brightness swipes do nothing.
     */
    private var brightnessModeAuto: Boolean = false
    /**
     * Set in onPause and cleared in onResume; BufferingProgressTask skips its update while it is
     * set.
     */
    private var paused = false

    /**
     * Shared by the volume and brightness bars, so starting one bar's hide delay cancels the other
     * bar's pending hide.
     */
    private var hideVolumeTimer: Timer? = null
    /**
     * Kept so onDestroy can unregister the same listener.
     */
    private var phoneStateListener: PhoneStateListener? = null
    private var progressTimer: Timer? = null

    /**
     * The last TrackGroupArray checked for unsupported tracks, compared by identity in
     * onTracksChanged and cleared for each new player.
     */
    private var lastTrackGroups: TrackGroupArray? = null
    private var resumeDialogShown = false

    /**
     * Resume state. A window index of -1 means no resume point, and autoPlay becomes the new
     * player's playWhenReady.
     */
    private var autoPlay = true
    private var resumeWindowIndex: Int = 0
    private var resumePosition: Long = 0
    /**
     * Used as playerLayout's top margin while the controller is shown.
     */
    private var statusBarHeight: Int = 0

    /**
     * Last visibility reported by the controller view. Taps and swipes use it to choose between
     * showing and hiding the controls.
     */
    private var controllerVisibility: Int = 0
    /**
     * Copy of AppSettings.buffShow. When false, the buffering text is hidden and
     * startProgressTimer does nothing.
     */
    private var progressEnabled = false

    private lateinit var audioManager: AudioManager
    private lateinit var adView: AdView
    private lateinit var uiHelper: FullscreenHelper

    /**
     * Where the hooks run: checkResumePosition reads getSavedPosition, where 0 means there is
     * nothing to resume. initViews runs after arrayUri is set in onCreate and onNewIntent.
     * getDefaultUris supplies the list when a list intent lacks uri_list. onPlayerReady follows
     * every successful initializePlayer. onPauseHook runs on every onPause. savePosition runs in
     * onPause only for a position past 0 that differs from the duration.
     */
    abstract fun getSavedPosition(): Int
    abstract fun initViews()
    abstract fun getDefaultUris(): Array<String>
    abstract fun onPlayerReady()
    /**
     * Called with true on every position discontinuity and with false on every track change.
     */
    abstract fun nextVideoAction(fromDiscontinuity: Boolean = false)
    abstract fun onPauseHook()
    abstract fun savePosition()

    protected fun getPlayer(): SimpleExoPlayer? = player

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // In immersive mode FullscreenHelper gets mode 2 and a listener that pads the controls;
        // otherwise it gets mode 1 and no listener.
        val fullscreenMode = if (AppSettings.immersiveMode) 2 else 1
        val visibilityListener = if (AppSettings.immersiveMode) object : FullscreenHelper.VisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    player_view.showController()
                    val navBarHeight = getNavigationBarHeight()
                    val isTablet = isTablet()

                    // Pads on the right when isTablet is false and at the bottom when it is true.
                    // Without a navigation-bar dimension the padding is left as it was.
                    if (navBarHeight > 0) {
                        controlerLayout.setPadding(
                            0,
                            0,
                            if (!isTablet) navBarHeight else 0,
                            if (!isTablet) 0 else navBarHeight
                        )
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        controlerLayout.requestApplyInsets()
                    }
                } else {
                    // Hiding clears every padding the visible branch set.
                    controlerLayout.setPadding(0, 0, 0, 0)
                }
            }
        } else null

        uiHelper = FullscreenHelper(this, fullscreenMode, 1799, visibilityListener).apply {
            show()
        }

        // Runs before setPlayerLayout inflates the views so that they pick up the theme.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }

        dataSourceFactory = DownloadManagerHelper.getDataSourceFactory(this)

        setPlayerLayout()

        // From Q on, the controls' bottom padding follows the system gesture inset, and the insets
        // are reported as consumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            controlerLayout.setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(0, 0, 0, insets.systemGestureInsets.bottom)
                insets.consumeSystemWindowInsets()
            }
        }

        // Controller visibility changes arrive in onVisibilityChange, which drives the system bars
        // and the title.
        player_view.setControllerVisibilityListener(this)
        player_view.setErrorMessageProvider(ErrorMessageProvider())
        player_view.requestFocus()
        statusBarHeight = getStatusBarHeight()

        progressEnabled = AppSettings.buffShow

        if (!progressEnabled) {
            progressTxt.visibility = View.GONE
        }

        // The overlay starts visible, and when the setting allows it the buffering updates start
        // at once.
        progressLayout.visibility = View.VISIBLE
        videoTitle.isSelected = true
        startProgressTimer(true)

        // Only these two actions set arrayUri. For any other action it stays unset, and
        // buildMediaItems finishes the activity before parseIntent would read it.
        if (ACTION_VIEW_LIST == intent.action) {
            var uriList: Array<String>

            if (intent.hasExtra("uri_list")) {
                uriList = intent.getStringArrayExtra("uri_list")!!
            } else {
                uriList = getDefaultUris()
            }

            // Strings are parsed in order, so uris[i] matches uriList[i].
            val uris = Array(uriList.size, init = { Uri.EMPTY })
            for (i in uris.indices) {
                uris[i] = Uri.parse(uriList[i])
            }

            arrayUri = uris
        } else if (ACTION_VIEW == intent.action) {
            val uris = Array(1, { Uri.EMPTY })
            uris[0] = intent.data!!
            arrayUri = uris
        }

        // initViews runs before sPref is assigned, so during onCreate it must not read sPref.
        initViews()

        sPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)

        this.audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // The bar's range matches the music stream's volume steps, so its progress is passed
        // straight to setStreamVolume.
        volumeControlBar.setMaximum(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        volumeControlBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The first change uses only FLAG_REMOVE_SOUND_AND_VIBRATE, so no system volume
                // panel appears for it. Later changes use setVolume's default flags, which show
                // the panel.
                if (firstVolumeChange) {
                    setVolume(progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                    firstVolumeChange = false
                } else {
                    setVolume(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        // Read once here, so a change to the system brightness mode while this screen is open is
        // not seen.
        readBrightnessMode()

        brightnessBar!!.setOnSeekBarChangeListener(this)
        // Starts the bar at the current music volume.
        volumeControlBar!!.setProgressAndThumb(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        val subtitles = player_view.subtitleView
        val edgeType = CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW
        // White text with a transparent background and window (0) and a red drop-shadow edge.
        val style = CaptionStyleCompat(Color.WHITE, 0, 0, edgeType, Color.RED, null)
        subtitles!!.setStyle(style)

        player_view.setOnTouchListener(SwipeTouchListener(this@BasePlayerActivity, this@BasePlayerActivity))

        adView = AdView(this)
        adContainerView.addView(adView)
        adView.adUnitId = "YOUR_AD_UNIT_ID"
        adView.adSize = adSize
        val adRequest = AdRequest.Builder().build()

        // The banner is only requested when AppSettings.isLoadReady() is false.
        if (!AppSettings.isLoadReady()) {
            adView.loadAd(adRequest)
        }

        imButtonEnd.setOnClickListener { view ->
            val player = getPlayer()!!

            // Example: with a 10000 ms interval at 30 s, this seeks to 40 s.
            player.seekTo(player.currentPosition + seekIntervalMs)
        }

        imButtonStart.setOnClickListener { view ->
            val player = getPlayer()!!

            player.seekTo(player.currentPosition - seekIntervalMs)
        }

        // Resize modes: 0 = fit, 3 = fill, 4 = zoom
        imButtonSize.setOnClickListener { view ->
            when (player_view.resizeMode) {
                // Each tap moves one step around fit, fill, zoom and back to fit, with a toast
                // naming the new mode. Any other resize mode is left unchanged.
                AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                    val txtToast = getString(R.string.fill_video)
                    val toast = Toast.makeText(this@BasePlayerActivity, txtToast, Toast.LENGTH_SHORT)

                    toast.show()
                    player_view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
                AspectRatioFrameLayout.RESIZE_MODE_FILL -> {
                    val txtToast = getString(R.string.zoom_video)
                    val toast = Toast.makeText(this@BasePlayerActivity, txtToast, Toast.LENGTH_SHORT)

                    toast.show()
                    player_view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                }
                AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                    val txtToast = getString(R.string.fit_video)
                    val toast = Toast.makeText(this@BasePlayerActivity, txtToast, Toast.LENGTH_SHORT)

                    toast.show()
                    player_view.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                }
            }
        }

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // also stores the listener in phoneStateListener so onDestroy can unregister it.
        telephonyManager.listen(object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                super.onCallStateChanged(state, incomingNumber)

                // Only ringing pauses playback; nothing here restarts it when the call ends.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    getPlayer()?.playWhenReady = false
                }
            }
        }.also { phoneStateListener = it }, PhoneStateListener.LISTEN_CALL_STATE)

        // A restored Bundle brings back the four values onSaveInstanceState wrote. A fresh start
        // gets default track parameters and no resume point.
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            resumeWindowIndex = savedInstanceState.getInt(KEY_WINDOW)
            resumePosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackSelectorParameters = DefaultTrackSelector.ParametersBuilder(this).build()
            resetPlaybackState()
        }
    }

    /**
     * The player view sees every key first. Only events it does not handle reach the activity's
     * normal dispatch, including onKeyDown.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return player_view!!.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    protected fun resetPlaybackState() {
        autoPlay = true
        // -1 is the value initializePlayer checks to mean "no start window", so a reset also makes
        // the next setMediaItems call take the true flag.
        resumeWindowIndex = -1
        resumePosition = C.TIME_UNSET
    }

    /**
     * Volume keys are consumed so the system does not also change the volume. The bar is shown and
     * moved one step from the stream's current volume. Other keys return false without calling
     * super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onBackPressed()
                return true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                this.volumeControlBar!!.visibility = View.VISIBLE
                this.volumeControlBar!!.setProgressAndThumb(
                    this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                this.volumeControlBar!!.visibility = View.VISIBLE
                this.volumeControlBar!!.setProgressAndThumb(
                    this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1)
                return true
            }
            else -> return false
        }
    }

    /**
     * Copies the live player's play flag, window and content position into the resume fields; a
     * negative content position is stored as 0. Does nothing without a player.
     */
    private fun savePlayerState() {
        val player = this.player

        if (player != null) {
            autoPlay = player.playWhenReady
            resumeWindowIndex = player.currentWindowIndex
            resumePosition = Math.max(0L, player.contentPosition)
        }
    }

    private fun updateTrackSelectorParameters() {
        val selector = trackSelector

        if (selector != null) {
            trackSelectorParameters = selector.parameters
        }
    }

    /**
     * Runs on every buffering state. It first brings the overlay back if READY had hidden it, then
     * settles where playback of the current media starts.
     */
    private fun checkResumePosition() {

        if (!progressShown) {
            progressShown = true

            progressLayout.visibility = View.VISIBLE
            startProgressTimer(true)
        }

        // The question is asked at most once per media, because only a new intent clears
        // resumeDialogShown. Later buffering events skip the dialog and the pause.
        if (resumeDialogShown) {
            return
        }

        resumeDialogShown = true

        // A saved position of 0 leaves playback untouched, yet the flag above is already set, so
        // the media is not asked about again.
        val savedPosition = getSavedPosition()

        if (savedPosition == 0) return
        // Playback is held until the user or the setting decides where to start.
        player!!.playWhenReady = false

        // Cancelling or the negative button plays on from the current position. The positive
        // button first seeks to the saved position, taken as milliseconds.
        val dialog = AlertDialog.Builder(this@BasePlayerActivity)
            .setTitle("Player")
            .setMessage("Продолжить воспроизведение?")
            .setCancelable(true)
            .setOnCancelListener { dialog ->
                getPlayer()!!.playWhenReady = true
            }
            .setPositiveButton("Продолжить") { dialog, which ->
                getPlayer()!!.seekTo(savedPosition.toLong())
                getPlayer()!!.playWhenReady = true
            }
            .setNegativeButton("Сначала") { dialog, which ->
                getPlayer()!!.playWhenReady = true
            }

        // windowShow 0 shows the dialog, 1 resumes silently at the saved position, and any other
        // value plays on from the current position. The built dialog is shown only in the first
        // case.
        val windowShow = AppSettings.windowShow

        if (windowShow == 0) {
            dialog.create().show()
        } else if (windowShow == 1) {
            player!!.seekTo(savedPosition.toLong())
            player!!.playWhenReady = true
        } else {
            player!!.playWhenReady = true
        }
    }

    /**
     * Manual brightness swipes are enabled only when the mode can be read and is not automatic; a
     * missing setting counts as automatic.
     */
    private fun readBrightnessMode() {
        try {
            val modeInt = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
            if (modeInt == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                brightnessModeAuto = true
            }
        } catch (e: Settings.SettingNotFoundException) {
            brightnessModeAuto = true
        }
    }

    /**
     * Looks up the platform's status-bar dimension by name and returns 0 when the resource is not
     * found.
     */
    private fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }

        return result
    }

    /**
     * Same lookup for the navigation bar; the immersive listener uses it as padding.
     */
    private fun getNavigationBarHeight(): Int {
        var result = 0
        val resources: Resources = resources
        val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Checks the action, builds items from arrayUri through parseIntent, then vets each item in
     * order. Any failure returns an empty list, which makes initializePlayer return false.
     */
    private fun buildMediaItems(intent: Intent): List<MediaItem> {
        val action = intent.action
        val actionIsListView = (ACTION_VIEW_LIST == action)

        if (!actionIsListView && ACTION_VIEW != action) {
            val txtToast = getString(R.string.unexpected_intent_action, action)

            showToast(txtToast)
            finish()
            return listOf()
        }
        val downloadTracker = DownloadManagerHelper.getDownloadTracker(this@BasePlayerActivity)
        val mediaItems = parseIntent(intent, downloadTracker, arrayUri)
        for (item in mediaItems) {
            if (!Util.checkCleartextTrafficPermitted(item)) {
                showToastForResource(R.string.error_cleartext_not_permitted)
                finish()
                return listOf()
            }
            // An item for which maybeRequestReadExternalStoragePermission returns true yields an
            // empty list without finishing the activity.
            if (Util.maybeRequestReadExternalStoragePermission(this@BasePlayerActivity, item)) {
                return listOf()
            }
            // Kotlin's checkNotNull throws IllegalStateException when the item has no playback
            // properties.
            val localConfiguration = checkNotNull(item.playbackProperties)
            val drmConfiguration = localConfiguration.drmConfiguration

            // DRM items need API 18 or later and a crypto scheme the device supports. Otherwise a
            // toast is shown and the activity finishes.
            if (drmConfiguration != null) {
                if (Util.SDK_INT < 18) {
                    showToastForResource(R.string.error_drm_unsupported_before_api_18)
                    finish()
                    return listOf()
                } else if (!FrameworkMediaDrm.isCryptoSchemeSupported(drmConfiguration.uuid)) {
                    showToastForResource(R.string.error_drm_unsupported_scheme)
                    finish()
                    return listOf()
                }
            }
            val adsConfiguration = item.playbackProperties!!.adsConfiguration
        }

        return mediaItems
    }

    private fun showToast(text: String) {
        Toast.makeText(this@BasePlayerActivity.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    // True unless the screen is a non-square one narrower than 600dp held in landscape
    private fun isTablet(): Boolean {
        // Example: a 2340x1080 landscape phone with a 411dp smallest width gives false. The same
        // phone in portrait, or any screen of 600dp or more, gives true.
        val resources = resources
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels

        return !(widthPixels != heightPixels && configuration.smallestScreenWidthDp < 600) ||
            widthPixels < heightPixels
    }

    /**
     * Sets the music stream to progress, hides the brightness bar and restarts the shared
     * one-second hide timer for the volume bar. The default flags show the system volume panel.
     */
    private fun setVolume(
        progress: Int,
        flag: Int = AudioManager.FLAG_SHOW_UI or AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE
    ) {
        brightnessBar.visibility = View.GONE
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, flag)

        hideVolumeTimer?.cancel()
        hideVolumeTimer = Timer()
        hideVolumeTimer?.schedule(HideVolumeTask(), 1000)
    }

    /**
     * Maps bar progress 0–255 onto this window's screenBrightness 0.0–1.0, so 128 gives about
     * 0.50. The system brightness setting is not changed.
     */
    private fun setScreenBrightness(progress: Int) {
        try {
            val lp = window.attributes
            lp.screenBrightness = progress.toFloat() / 255
            window.attributes = lp
        } catch (e: Settings.SettingNotFoundException) {
        }

        hideVolumeTimer?.cancel()
        hideVolumeTimer = Timer()
        hideVolumeTimer?.schedule(HideBrightnessTask(), 1000)
    }

    /**
     * Does nothing when the buffering text is disabled. Otherwise any running timer is cancelled
     * first, so at most one task runs. start=true schedules a new task every 100 ms with no
     * initial delay.
     */
    private fun startProgressTimer(start: Boolean) {
        if (progressEnabled) {
            progressTimer?.cancel()

            if (start) {
                progressTimer = Timer()
                progressTimer?.scheduleAtFixedRate(BufferingProgressTask(), 0, 100)
            }
        }
    }

    private fun showToastForResource(resourceId: Int) {
        this.showToast(getString(resourceId))
    }

    protected fun setPlayerLayout() {
        setContentView(R.layout.player_activity)
    }

    /**
     * Builds a player only when none exists. It uses the intent's media items, a renderers factory
     * that prefers extension decoders if the intent asks, a source factory with the shared ads
     * loader, and a selector seeded with the kept parameters. A new or reused player then gets the
     * resume point, the items and prepare, followed by onPlayerReady. Returns false without
     * building anything when buildMediaItems yields no items.
     */
    protected fun initializePlayer(): Boolean {
        if (player == null) {
            mediaItems = buildMediaItems(intent)

            // With an existing player this block is skipped, and the items from the last build are
            // set again.
            if (mediaItems!!.isEmpty()) {
                return false
            }

            val preferExtensionDecoders =
                intent.getBooleanExtra("prefer_extension_decoders", false)
            val renderersFactory = DownloadManagerHelper.buildRenderersFactory(this, preferExtensionDecoders)
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                .setAdsLoaderProvider { getAdsLoader() }
                .setAdViewProvider(player_view)
            trackSelector = DefaultTrackSelector(this)
            trackSelector!!.setParameters((trackSelectorParameters)!!)
            lastTrackGroups = null

            player = SimpleExoPlayer.Builder(this, renderersFactory)
                .setMediaSourceFactory(mediaSourceFactory)
                .setTrackSelector((trackSelector)!!)
                .build()
            player!!.addListener(PlayerEventListener())
            player!!.addAnalyticsListener(EventLogger(trackSelector))

            // true lets the player manage audio focus itself.
            player!!.setAudioAttributes(AudioAttributes.DEFAULT, true)
            player!!.playWhenReady = autoPlay
            player_view.setPlayer(player)
        }

        // Example: resumeWindowIndex 2 and resumePosition 45000 seek to item 2 at 45 s, and
        // setMediaItems is told not to reset that position. With -1 the items start at their
        // default position.
        val haveStartPosition = resumeWindowIndex != -1

        if (haveStartPosition) {
            player!!.seekTo(resumeWindowIndex, resumePosition)
        }

        player!!.setMediaItems(mediaItems!!, !haveStartPosition)
        player!!.prepare()
        onControlsUpdated()

        onPlayerReady()

        return true
    }

    private fun onControlsUpdated() {
    }

    private fun getAdsLoader(): AdsLoader {
        // One loader serves every player of this activity, so ads already played are not asked
        // for again when the player is rebuilt.
        if (adsLoader == null) {
            adsLoader = ImaAdsLoader.Builder(this).build()
        }
        // The loader is pointed at whatever player the field holds each time it is requested.
        adsLoader!!.setPlayer(player)
        return adsLoader!!
    }

    /**
     * Walks the source exception's cause chain. For example, an IOException whose cause is a
     * BehindLiveWindowException counts.
     */
    private fun isBehindLiveWindowError(e: ExoPlaybackException): Boolean {
        // Only source errors can be caused by falling behind the live window
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false
        }

        var t: Throwable? = e.sourceException

        while (t != null) {
            if (t is BehindLiveWindowException) {
                return true
            }

            t = t.cause
        }

        return false
    }

    protected fun releasePlayer() {
        // The track parameters and resume state are saved before release() and before the field is
        // nulled, because they are read from the live player and selector.
        if (player != null) {
            updateTrackSelectorParameters()
            savePlayerState()

            player!!.release()
            player = null
            // Because player is now null, the next initializePlayer rebuilds the items from the
            // intent.
            mediaItems = listOf()
            trackSelector = null
            // The ads loader outlives the player; only onDestroy releases it.
            adsLoader?.setPlayer(null)
        }
    }

    /**
     * INVISIBLE, or GONE while the helper already reports hidden, changes nothing.
     */
    override fun onVisibilityChange(visibility: Int) {
        controllerVisibility = visibility
        if (controllerVisibility == View.GONE && uiHelper.isVisible()) {
            uiHelper.hide()

            val layoutParams = playerLayout.layoutParams as FrameLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            videoTitle.visibility = View.GONE

        } else if (controllerVisibility == View.VISIBLE) {

            uiHelper.show()

            videoTitle.visibility = View.VISIBLE

            val layoutParams1 = playerLayout.layoutParams as FrameLayout.LayoutParams
            layoutParams1.setMargins(0, statusBarHeight, 0, 0)
        }
    }

    // Activity lifecycle
    override fun onNewIntent(intent: Intent) {
        // The old player is released first, and resetPlaybackState then discards the window and
        // position that releasePlayer just saved. No player is built here; onResume builds one
        // because player is now null.
        super.onNewIntent(intent)
        releasePlayer()

        resetPlaybackState()
        setIntent(intent)
        // The new intent's media replaces what onCreate read, and its screen state starts over.
        if (ACTION_VIEW_LIST == intent.action) {
            arrayUri = (intent.getStringArrayExtra("uri_list") ?: getDefaultUris()).map { Uri.parse(it) }.toTypedArray()
        } else if (ACTION_VIEW == intent.action) {
            arrayUri = arrayOf(intent.data!!)
        }
        currentIndex = 0
        resumeDialogShown = false
        initViews()
    }

    /**
     * Captures the live player's state before writing, so the Bundle holds the current window and
     * position rather than those from the last release.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        updateTrackSelectorParameters()
        savePlayerState()
        outState.putParcelable(KEY_TRACK_SELECTOR_PARAMETERS, trackSelectorParameters)
        outState.putBoolean(KEY_AUTO_PLAY, autoPlay)
        outState.putInt(KEY_WINDOW, resumeWindowIndex)
        outState.putLong(KEY_POSITION, resumePosition)
    }

    /**
     * On API 24 and later the player lives from onStart to onStop; on 23 and lower it lives from
     * onResume to onPause.
     */
    override fun onStart() {
        super.onStart()
        if (Util.SDK_INT > 23) {
            initializePlayer()
            player_view?.onResume()
        }
    }

    /**
     * Also builds a player on newer APIs when none exists, for example after onNewIntent released
     * it.
     */
    override fun onResume() {
        super.onResume()
        paused = false
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer()
            player_view?.onResume()
        }

        if (adContainerView != null) {
            adView.resume()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        // Enters picture-in-picture when the user leaves, but only with the pipHide setting on and
        // when not already in that mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!isInPictureInPictureMode && AppSettings.pipHide) {
                enterPipMode()
            }
        }
    }

    protected fun enterPipMode() {
        // The aspect ratio follows fullscreenPlayer's current size, so a 1920 by 1080 view gives
        // 1920:1080.
        val rational = Rational(fullscreenPlayer.width, fullscreenPlayer.height)
        val builder = PictureInPictureParams.Builder()
        builder.setAspectRatio(rational).build()

        enterPictureInPictureMode(builder.build())
    }

    /**
     * Stops the buffering timer and marks the screen paused. It lets the subclass save the
     * position and run its hook, and on API 23 and lower releases the player.
     */
    override fun onPause() {
        super.onPause()
        if (adContainerView != null) {
            adView.pause()
        }

        progressTimer?.cancel()

        paused = true
        // Without a player the position counts as 0, so nothing is saved.
        val currentPosition: Long = this.player?.currentPosition ?: 0
        // Saving is skipped at position 0 and when the position equals the duration.
        if (currentPosition > 0) {
            val duration: Long = this.player!!.duration
            if (currentPosition != duration) {
                savePosition()
            }
        }
        onPauseHook()

        if (Util.SDK_INT <= 23) {
            player_view?.onPause()
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        // Newer APIs release the player here, pairing with onStart.
        if (Util.SDK_INT > 23) {
            player_view?.onPause()
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (adContainerView != null) {
            adView.destroy()
        }
        // The ads loader is released only here, since it is shared across player rebuilds.
        adsLoader?.release()
        // The call-state listener holds this activity, so it is dropped with it.
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Every change of the brightness bar, whether from a swipe or a drag, is applied to the
        // window.
        setScreenBrightness(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // No action required.
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // No action required.
    }

    /**
     * run executes on the Timer's own thread, so the update is posted to the UI thread, where
     * views may be touched.
     */
    private inner class BufferingProgressTask : TimerTask() {

        override fun run() {
            val activity = this@BasePlayerActivity
            val runnable = Runnable {
                if (!paused && getPlayer() != null) {
                    // Buffered-ahead time as a share of 2.5 seconds
                    val percentage =
                        ((getPlayer()!!.bufferedPosition - getPlayer()!!.currentPosition).toDouble() / 2500.toDouble() * 100).toInt()

                    // Example: 1500 ms buffered ahead gives 60 and shows 60%. 3000 ms gives 120,
                    // which is out of range, so the text keeps its last value.
                    if (percentage in 0..100) {
                        progressTxt?.text = String.format("Буферизация %s%%", percentage)
                    }
                }
            }

            activity.runOnUiThread(runnable)
        }
    }

    /**
     * Hides the volume bar one second after the last setVolume, posted to the UI thread.
     */
    private inner class HideVolumeTask : TimerTask() {

        override fun run() {
            val activity = this@BasePlayerActivity
            val runnable = Runnable {
                volumeControlBar!!.visibility = View.GONE
            }

            activity.runOnUiThread(runnable)
        }
    }

    /**
     * Hides the brightness bar one second after the last brightness change, posted to the UI
     * thread.
     */
    private inner class HideBrightnessTask : TimerTask() {

        override fun run() {
            val activity = this@BasePlayerActivity
            val runnable = Runnable {
                brightnessBar!!.visibility = View.GONE

            }

            activity.runOnUiThread(runnable)
        }
    }

    /**
     * Example: progress 245 plus 15 would be 260, so it is clamped to 255. Nothing happens in
     * automatic brightness mode.
     */
    override fun onSwipeUpLeft() {
        if (!this.brightnessModeAuto) {
            volumeControlBar!!.visibility = View.GONE
            brightnessBar!!.visibility = View.VISIBLE
            if (brightnessBar!!.progress + brightnessStep <= 255) {
                brightnessBar!!.setProgressAndThumb(brightnessBar!!.progress + brightnessStep)
            } else {
                brightnessBar!!.setProgressAndThumb(255)
            }
        }
    }

    /**
     * The lower bound is 5, not 0, so progress 12 goes to 5.
     */
    override fun onSwipeDownLeft() {
        if (!this.brightnessModeAuto) {
            volumeControlBar!!.visibility = View.GONE
            brightnessBar!!.visibility = View.VISIBLE
            if (brightnessBar!!.progress - brightnessStep >= 5) {
                brightnessBar!!.setProgressAndThumb(brightnessBar!!.progress - brightnessStep)
            } else {
                brightnessBar!!.setProgressAndThumb(5)
            }
        }
    }

    /**
     * One volume step per swipe, capped at 15: 14 becomes 15, and 15 stays 15.
     */
    override fun onSwipeUpRight() {
        volumeControlBar!!.visibility = View.VISIBLE
        brightnessBar!!.visibility = View.GONE

        if (volumeControlBar!!.progress < 15) {
            volumeControlBar!!.setProgressAndThumb(volumeControlBar!!.progress + 1)
        } else {
            volumeControlBar!!.setProgressAndThumb(15)
        }
    }

    /**
     * One step down per swipe, never below 0.
     */
    override fun onSwipeDownRight() {
        volumeControlBar!!.visibility = View.VISIBLE
        brightnessBar!!.visibility = View.GONE

        if (volumeControlBar!!.progress > 0) {
            volumeControlBar!!.setProgressAndThumb(volumeControlBar!!.progress - 1)
        } else {
            volumeControlBar!!.setProgressAndThumb(0)
        }
    }

    /**
     * Shows the controls if they are hidden, then jumps back one second.
     */
    override fun onSwipeLeft() {
        if (controllerVisibility != View.VISIBLE) {
            player_view!!.showController()
        }

        player!!.seekTo(player!!.currentPosition - 1000)
    }

    /**
     * Shows the controls if they are hidden, then jumps forward one second.
     */
    override fun onSwipeRight() {
        if (controllerVisibility != View.VISIBLE) {
            player_view!!.showController()
        }

        player!!.seekTo(player!!.currentPosition + 1000)
    }

    /**
     * Closes any open bar before toggling the controls.
     */
    override fun onTap() {
        if (brightnessBar!!.visibility == View.VISIBLE) {
            brightnessBar!!.visibility = View.GONE
        }

        if (volumeControlBar!!.visibility == View.VISIBLE) {
            volumeControlBar!!.visibility = View.GONE
        }

        toggleController()

        // When the setting is on, a tap also toggles playWhenReady.
        if (AppSettings.pauseClick) {
            player!!.playWhenReady = !player!!.playWhenReady
        }
    }

    private fun toggleController() {
        if (controllerVisibility == View.VISIBLE) {
            player_view!!.hideController()
        } else {
            player_view!!.showController()
        }
    }

    /**
     * A new instance is registered on each player that initializePlayer builds.
     */
    private inner class PlayerEventListener : Player.EventListener {

        fun onAdLayoutChanged() {

        }

        /**
         * Every discontinuity reason, seeks included, leads to nextVideoAction(true).
         */
        override fun onPositionDiscontinuity(reason: Int) {
            Log.i("BaseExoPlayerActivity->", "onPositionDiscontinuity")
            nextVideoAction(true)
        }

        override fun onPlaybackStateChanged(state: Int) {
            Log.d("BaseExoPlayerActivity->", "State player: ${state}")
            Log.d("BaseExoPlayerActivity->", "State WindowIndex: ${getPlayer()!!.currentWindowIndex}")
            Log.d("BaseExoPlayerActivity->", "State PeriodIndex: ${getPlayer()!!.currentPeriodIndex}")

            // 3: ready
            if (state == Player.STATE_READY && progressShown) {
                // READY hides the overlay and stops its timer, and IDLE shows it and restarts the
                // timer. The progressShown checks keep each step from repeating.
                progressShown = false

                progressLayout.visibility = View.GONE
                startProgressTimer(false)
            }

            // 1: idle
            if (state == Player.STATE_IDLE && !progressShown) {
                progressShown = true

                progressLayout.visibility = View.VISIBLE
                startProgressTimer(true)
            }

            // 2: buffering
            if (state == Player.STATE_BUFFERING) {
                // Every buffering state passes through checkResumePosition, which asks about
                // resuming only the first time per media.
                checkResumePosition()
            }

            // 4: ended
            if (state == Player.STATE_ENDED) {
                // ENDED only shows a toast; nothing here moves to another item.
                showToast("The End")
            }

            onControlsUpdated()
        }

        /**
         * While playing, the banner is paused and hidden, and the title's bottom constraint is
         * detached from it. When playback stops, the banner comes back and the title is anchored
         * above it. The visibility checks make each change happen once per transition.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            super.onIsPlayingChanged(isPlaying)
            if (isPlaying) {
                if (adContainerView != null) {
                    if (adView.visibility == View.VISIBLE) {

                        adView.pause()
                        adView.visibility = View.GONE

                        val constraintSet = ConstraintSet()
                        constraintSet.clone(playerLayout)

                        constraintSet.connect(
                            videoTitle.id,
                            ConstraintSet.BOTTOM,
                            ConstraintSet.UNSET,
                            ConstraintSet.TOP,
                            0
                        )

                        constraintSet.applyTo(playerLayout)

                        onAdLayoutChanged()
                    }
                }

            } else {
                if (adContainerView != null) {
                    if (adView.visibility == View.GONE) {

                        adView.resume()
                        adView.visibility = View.VISIBLE

                        val constraintSet = ConstraintSet()
                        constraintSet.clone(playerLayout)

                        constraintSet.connect(
                            videoTitle.id,
                            ConstraintSet.BOTTOM,
                            adView.id,
                            ConstraintSet.TOP,
                            0
                        )

                        constraintSet.applyTo(playerLayout)

                        onAdLayoutChanged()
                    }
                }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // A behind-live-window error clears the resume point and re-prepares the same player
            // from the default position, because initializePlayer reuses a non-null player.
            if (isBehindLiveWindowError(error)) {
                resetPlaybackState()
                initializePlayer()
            } else {
                onControlsUpdated()
            }
        }

        /**
         * Toasts about unsupported video or audio once per distinct TrackGroupArray, then calls
         * nextVideoAction(false) on every track change.
         */
        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            Log.i("BaseExoPlayerActivity->", "onTracksChanged")

            onControlsUpdated()

            // Identity comparison: a new array with equal contents is checked again.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector!!.currentMappedTrackInfo
                if (mappedTrackInfo != null) {
                    // Track type 2 is video, 1 is audio; support value 1 means unsupported tracks
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) ==
                        MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastForResource(R.string.error_unsupported_video)
                    }

                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) ==
                        MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToastForResource(R.string.error_unsupported_audio)
                    }
                }

                lastTrackGroups = trackGroups
            }

            nextVideoAction(false)
        }

    }

    private inner class ErrorMessageProvider :
        com.google.android.exoplayer2.util.ErrorMessageProvider<ExoPlaybackException> {

        /**
         * Returns the generic message unless a renderer failed to initialise a decoder. The first
         * element of the pair is always 0.
         */
        override fun getErrorMessage(e: ExoPlaybackException): Pair<Int, String> {
            var errorString = getString(R.string.error_generic)

            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                val cause = e.rendererException
                if (cause is MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.

                    // With no codecInfo, the message depends on the cause and on
                    // secureDecoderRequired; otherwise the codec's name is shown.
                    if (cause.codecInfo == null) {
                        if (cause.cause is MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders)
                        } else if (cause.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                cause.mimeType)
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                cause.mimeType)
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                            cause.codecInfo!!.name)
                    }
                }
            }

            return Pair.create(0, errorString)
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate, plus the two intent actions this
     * activity accepts.
     */
    companion object {
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"
        private const val ACTION_VIEW = "com.obvenia.xakerd.season2hit.player.action.VIEW"

        private const val ACTION_VIEW_LIST = "com.obvenia.xakerd.season2hit.player.action.VIEW_LIST"

        /**
         * Keeps the items in order. An item whose URI has a download request is rebuilt from that
         * request's id, URI, cache key, MIME type, stream keys and key set id, keeping the item's
         * own DRM request headers. Any other item passes through unchanged.
         */
        private fun parseIntent(intent: Intent, downloadTracker: DownloadTracker,
                                uris: Array<Uri>): List<MediaItem> {
            val mediaItems: MutableList<MediaItem> = ArrayList()

            for (item in IntentUtil.createMediaItemsFromIntent(intent, uris)) {
                val downloadRequest = downloadTracker.getDownloadRequest(checkNotNull(item.playbackProperties).uri)

                if (downloadRequest != null) {
                    val builder = item.buildUpon()
                    builder.setMediaId(downloadRequest.id)
                        .setUri(downloadRequest.uri)
                        .setCustomCacheKey(downloadRequest.customCacheKey)
                        .setMimeType(downloadRequest.mimeType)
                        .setStreamKeys(downloadRequest.streamKeys)
                        .setDrmKeySetId(downloadRequest.keySetId)
                        .setDrmLicenseRequestHeaders(getDrmRequestHeaders(item))
                    mediaItems.add(builder.build())
                    continue
                }

                mediaItems.add(item)
            }

            return mediaItems
        }

        private fun getDrmRequestHeaders(item: MediaItem): Map<String, String>? {
            // Null when the item has no playback properties or no DRM configuration.
            return item.playbackProperties?.drmConfiguration?.requestHeaders
        }
    }
}
