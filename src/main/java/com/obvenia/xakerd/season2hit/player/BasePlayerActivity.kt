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
import com.google.android.exoplayer2.ui.CaptionStyleCompat
import com.google.android.exoplayer2.ui.StyledPlayerControlView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.activity.BaseAdActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import d.a.b.a.a3.a1
import d.a.b.a.a3.o
import d.a.b.a.c3.f_2
import d.a.b.a.c3.l_2
import d.a.b.a.e3.v0
import d.a.b.a.k2
import d.a.b.a.m1
import d.a.b.a.u2.j0
import d.a.b.a.x1
import kotlinx.android.synthetic.main.player_activity.*
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

abstract class BasePlayerActivity : BaseAdActivity(), StyledPlayerControlView.VisibilityListener, PlayerGestureCallbacks,
    SeekBar.OnSeekBarChangeListener {

    /**
     * Brightness step per swipe, on the 0..255 scale used by setScreenBrightness.
     */
    private val seekStep = 15
    private val seekIntervals = arrayOf(5000, 10000, 15000, 30000, 40000, 60000)
    /**
     * seekTime must be 0..5 to index this array. For example, 3 gives 30000 ms. The value is read
     * once, when the activity is constructed.
     */
    private val seekIntervalMs = seekIntervals[AppSettings.seekTime]
    private var volumeFromSeekBar = true
    private var playing = true
    private var player: k2? = null

    private var trackSelector: f_2? = null
    private var trackSelectorParameters: f_2.d_2? = null

    private var mediaItems: List<m1>? = null
    private lateinit var dataSourceFactory: d.a.b.a.d3.p.a

    protected lateinit var sPref: SharedPreferences
    protected lateinit var arrayUri: Array<Uri>
    protected var currentIndex: Int = 0

    private var brightnessModeAuto: Boolean = false
    private var paused = false

    private var hideVolumeTimer: Timer? = null
    private var progressTimer: Timer? = null

    private var lastTrackGroups: a1? = null
    private var resumeDialogShown = false

    private var autoPlay = true
    private var resumeWindowIndex: Int = 0
    private var resumePosition: Long = 0
    private var statusBarHeight: Int = 0

    private var playbackState: Int = 0
    private var progressEnabled = false

    private lateinit var audioManager: AudioManager
    private lateinit var adView: AdView
    private lateinit var uiHelper: FullscreenHelper

    abstract fun getLayoutResId(): Int
    abstract fun initViews()
    abstract fun getDefaultUris(): Array<String>
    abstract fun onPlayerReady()
    abstract fun nextVideoAction(checkId: Boolean = false)
    abstract fun onPauseHook()
    abstract fun savePosition()

    protected fun getPlayer(): k2? = player

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val settings = AppSettings
        val hideFlags0 = if (settings.isImmersiveMode) 2 else 1
        val onVisibilityChange0 = if (settings.isImmersiveMode) object : FullscreenHelper.VisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) {
                if (visible) {
                    player_view.I()
                    val navBarHeight = getNavigationBarHeight()
                    val isTablet = isTablet()

                    // Non-tablets in landscape get right padding for a side navigation bar;
                    // otherwise the padding goes at the bottom.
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
                    controlerLayout.setPadding(0, 0, 0, 0)
                }
            }
        } else null

        uiHelper = FullscreenHelper(this, hideFlags0, 1799, onVisibilityChange0).apply {
            show()
        }

        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }

        dataSourceFactory = DownloadManagerHelper.getDataSourceFactory(this)

        setPlayerLayout()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On API 29+ the controls are padded by the bottom gesture inset, so they stay clear
            // of gesture navigation.
            controlerLayout.setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(0, 0, 0, insets.systemGestureInsets.bottom)
                insets.consumeSystemWindowInsets()
            }
        }

        player_view.setControllerVisibilityListener(this)
        player_view.setErrorMessageProvider(ErrorMessageProvider())
        player_view.requestFocus()
        statusBarHeight = getStatusBarHeight()

        progressEnabled = settings.isBuffShow

        if (!progressEnabled) {
            progressTxt.visibility = View.GONE
        }

        progressLayout.visibility = View.VISIBLE
        videoTitle.isSelected = true
        startProgressTimer(true)

        if (ACTION_VIEW_LIST == intent.action) {
            var uri_list: Array<String>

            if (intent.hasExtra("uri_list")) {
                uri_list = intent.getStringArrayExtra("uri_list")!!
            } else {
                uri_list = getDefaultUris()
            }

            val uri_array = Array(uri_list.size, init = { Uri.EMPTY })
            for (i in uri_array.indices) {
                uri_array[i] = Uri.parse(uri_list[i])
            }

            arrayUri = uri_array
        } else if (ACTION_VIEW == intent.action) {
            val uri_array = Array(1, { Uri.EMPTY })
            uri_array[0] = intent.data!!
            arrayUri = uri_array
        }

        initViews()

        // sPref is assigned after initViews, so subclasses must not read it from initViews.
        val getPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        sPref = getPref

        this.audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        volumeControlBar.setMaximum(this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
        volumeControlBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only the first change after creation applies the volume without FLAG_SHOW_UI.
                // Later changes use the default flags and show the system volume UI.
                if (volumeFromSeekBar) {
                    setVolume(progress, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE)
                    volumeFromSeekBar = false
                } else {
                    setVolume(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        readBrightnessMode()

        brightnessBar!!.setOnSeekBarChangeListener(this)
        volumeControlBar!!.setProgressAndThumb(this.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))

        val subtitles = player_view.subtitleView
        val strokeSize = 2
        val style = CaptionStyleCompat(Color.WHITE, 0, 0, strokeSize, Color.RED, null)
        subtitles!!.setStyle(style)

        player_view.setOnTouchListener(SwipeTouchListener(this@BasePlayerActivity, this@BasePlayerActivity))

        adView = AdView(this)
        adContainerView.addView(adView)
        adView.adUnitId = "YOUR_AD_UNIT_ID"
        adView.adSize = getAdSize()
        val adRequest = AdRequest.Builder().build()

        if (!AppSettings.isLoadReady) {
            adView.loadAd(adRequest)
        }

        imButtonEnd.setOnClickListener { view ->
            val player = getPlayer()!!

            player.X(player.T() + seekIntervalMs)
        }

        imButtonStart.setOnClickListener { view ->
            val player = getPlayer()!!

            player.X(player.T() - seekIntervalMs)
        }

        // Resize modes: 0 = fit, 3 = fill, 4 = zoom
        imButtonSize.setOnClickListener { view ->
            when (player_view.resizeMode) {
                // Cycles 0 → 3 → 4 → 0. Any other resize mode makes the click do nothing.
                0 -> {
                    val txtToast = getString(R.string.fill_video)
                    val toast = Toast.makeText(this@BasePlayerActivity, txtToast, Toast.LENGTH_SHORT)

                    toast.show()
                    player_view.resizeMode = 3
                }
                3 -> {
                    val txtToast = getString(R.string.zoom_video)
                    val toast = Toast.makeText(this@BasePlayerActivity, txtToast, Toast.LENGTH_SHORT)

                    toast.show()
                    player_view.resizeMode = 4
                }
                4 -> {
                    val txtToast = getString(R.string.fit_video)
                    val toast = Toast.makeText(this@BasePlayerActivity, txtToast, Toast.LENGTH_SHORT)

                    toast.show()
                    player_view.resizeMode = 0
                }
            }
        }

        val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        telephonyManager.listen(object : PhoneStateListener() {
            override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                super.onCallStateChanged(state, incomingNumber)

                // Only the ringing state acts. Answering or ending a call does not change the
                // player again.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    getPlayer()?.y(false)
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE)

        // A restored bundle supplies the resume state. Otherwise fresh parameters are built and
        // the state is reset to "no start position".
        if (savedInstanceState != null) {
            trackSelectorParameters = savedInstanceState.getParcelable(KEY_TRACK_SELECTOR_PARAMETERS)
            autoPlay = savedInstanceState.getBoolean(KEY_AUTO_PLAY)
            resumeWindowIndex = savedInstanceState.getInt(KEY_WINDOW)
            resumePosition = savedInstanceState.getLong(KEY_POSITION)
        } else {
            trackSelectorParameters = f_2.e_2(this).a()
            resetPlaybackState()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The player view gets the key first; the activity sees it only if the view doesn't handle
        // it.
        return player_view!!.dispatchKeyEvent(event) || super.dispatchKeyEvent(event)
    }

    protected fun resetPlaybackState() {
        autoPlay = true
        // -1 is the value initializePlayer checks to mean "no start window", so a reset also makes
        // the next c1 call take the true flag.
        resumeWindowIndex = -1
        resumePosition = -9223372036854775807L
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                super.onBackPressed()
                return true
            }
            // Returning true consumes the key, so the system's own volume handling does not also
            // run for it.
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

    private fun savePlayerState() {
        val player = this.player

        if (player != null) {
            autoPlay = player.l()
            resumeWindowIndex = player.w()
            // Negative values are clamped to 0, so a restored position is never negative.
            resumePosition = Math.max(0L, player.z())
        }
    }

    private fun updateTrackSelectorParameters() {
        val selector = trackSelector

        if (selector != null) {
            trackSelectorParameters = selector.s()
        }
    }

    private fun checkResumePosition() {

        // A buffering event after the ready state brings the progress overlay back.
        if (!playing) {
            playing = true

            progressLayout.visibility = View.VISIBLE
            startProgressTimer(true)
        }

        // The question is asked at most once per activity, because resumeDialogShown is never
        // cleared. Later buffering events skip the dialog and the pause.
        if (resumeDialogShown) {
            return
        }

        resumeDialogShown = true

        val resumePositionDefault = getLayoutResId()

        if (resumePositionDefault == 0) return
        player!!.y(false)

        val dialog = AlertDialog.Builder(this@BasePlayerActivity)
            .setTitle("Player")
            .g("Продолжить воспроизведение?")
            .b(true)
            .k { dialog ->
                getPlayer()!!.y(true)
            }
            .m("Продолжить") { dialog, which ->
                getPlayer()!!.X(resumePositionDefault.toLong())
                getPlayer()!!.y(true)
            }
            .i("Сначала") { dialog, which ->
                getPlayer()!!.y(true)
            }

        // windowShow 0 asks the user, 1 applies the saved value without asking, and any other
        // value just plays on.
        val windowShow = AppSettings.windowShow

        if (windowShow == 0) {
            dialog.create().show()
        } else if (windowShow == 1) {
            player!!.X(resumePositionDefault.toLong())
            player!!.y(true)
        } else {
            player!!.y(true)
        }
    }

    private fun readBrightnessMode() {
        try {
            val modeInt = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE)
            if (modeInt == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                brightnessModeAuto = true
            }
        } catch (e: Settings.SettingNotFoundException) {
            // A device without the setting is treated as automatic, which disables the brightness
            // gestures.
            brightnessModeAuto = true
        }
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Returns 0 when the platform has no such dimension, leaving no top margin.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }

        return result
    }

    private fun getNavigationBarHeight(): Int {
        var result = 0
        val resources: Resources = resources
        val resourceId: Int = resources.getIdentifier("navigation_bar_height", "dimen", "android")

        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun buildMediaItems(intent: Intent): List<m1> {
        val action = intent.action
        val actionIsListView = (ACTION_VIEW_LIST == action)

        // The action is checked before parseIntent reads arrayUri, because onCreate assigns that
        // lateinit only for these two actions.
        if (!actionIsListView && ACTION_VIEW != action) {
            val txtToast = getString(R.string.unexpected_intent_action, action)

            showToast(txtToast)
            finish()
            return listOf()
        }
        val downloadTracker = DownloadManagerHelper.getDownloadTracker(this@BasePlayerActivity)
        val mediaItems = parseIntent(intent, downloadTracker, arrayUri)
        // One rejected item empties the whole result, so no partial playlist is ever played.
        for (item in mediaItems) {
            if (!v0.m(item)) {
                showToastForResource(R.string.error_cleartext_not_permitted)
                finish()
                return listOf()
            }
            // An item for which v0.w0 returns true yields an empty list without finishing the
            // activity.
            if (v0.w0(this@BasePlayerActivity, item)) {
                return listOf()
            }
            val localConfiguration = checkNotNull(item.c)
            val drmConfiguration = localConfiguration.c

            if (drmConfiguration != null) {
                if (v0.a < 18) {
                    showToastForResource(R.string.error_drm_unsupported_before_api_18)
                    finish()
                    return listOf()
                } else if (!j0.v(drmConfiguration.a)) {
                    showToastForResource(R.string.error_drm_unsupported_scheme)
                    finish()
                    return listOf()
                }
            }
            val adsConfiguration = item.c!!.d_4
        }

        return mediaItems
    }

    private fun showToast(text: String) {
        Toast.makeText(this@BasePlayerActivity.applicationContext, text, Toast.LENGTH_LONG).show()
    }

    // True unless the screen is a non-square one narrower than 600dp held in landscape
    private fun isTablet(): Boolean {
        val resources = resources
        val configuration = resources.configuration
        val displayMetrics = resources.displayMetrics
        val widthPixels = displayMetrics.widthPixels
        val heightPixels = displayMetrics.heightPixels

        // For example, a 2340x1080 landscape screen with smallestScreenWidthDp 411 gives false,
        // while the same screen in portrait gives true.
        return !(widthPixels != heightPixels && configuration.smallestScreenWidthDp < 600) ||
            widthPixels < heightPixels
    }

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

    private fun setScreenBrightness(progress: Int) {
        try {
            val lp = window.attributes
            // Maps the 0..255 bar onto the window's 0..1 brightness. For example, 128 gives about
            // 0.502.
            lp.screenBrightness = progress.toFloat() / 255
            window.attributes = lp
        } catch (e: Settings.SettingNotFoundException) {
        }

        // This shares hideVolumeTimer with setVolume, so only the most recent of the two hide
        // tasks stays scheduled.
        hideVolumeTimer?.cancel()
        hideVolumeTimer = Timer()
        hideVolumeTimer?.schedule(HideControlsTask(), 1000)
    }

    private fun startProgressTimer(start: Boolean) {
        if (progressEnabled) {
            // The old timer is cancelled first, so at most one progress timer runs. Nothing
            // happens at all when progress display is off.
            progressTimer?.cancel()

            if (start) {
                progressTimer = Timer()
                // Runs immediately and then every 100 ms until cancelled in onPause or by a false
                // start.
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

    protected fun initializePlayer(): Boolean {
        if (player == null) {
            val intent = intent
            mediaItems = buildMediaItems(intent)

            // An empty list means buildMediaItems rejected the intent (and usually called finish),
            // so nothing is built.
            if (mediaItems!!.isEmpty()) {
                return false
            }

            val preferExtensionDecoders =
                intent.getBooleanExtra("prefer_extension_decoders", false)
            val renderersFactory = DownloadManagerHelper.buildRenderersFactory(this, preferExtensionDecoders)
            val mediaSourceFactory = d.a.b.a.a3.w(dataSourceFactory)
            trackSelector = f_2(this)
            trackSelector!!.J((trackSelectorParameters)!!)
            lastTrackGroups = null

            player = k2.b_2(this, renderersFactory)
                .y(mediaSourceFactory)
                .z((trackSelector)!!)
                .x()
            player!!.s(PlayerEventListener())
            player!!.D0(d.a.b.a.e3.q(trackSelector))

            player!!.b1(d.a.b.a.q2.p.a_4, true)
            player!!.y(autoPlay)
            player_view.setPlayer(player)
        }

        // When the player already exists, construction is skipped but the start position and the
        // item list are still applied again.
        val haveStartPosition = resumeWindowIndex != -1

        if (haveStartPosition) {
            player!!.j(resumeWindowIndex, resumePosition)
        }

        player!!.c1(mediaItems!!, !haveStartPosition)
        player!!.f()
        onControlsUpdated()

        onPlayerReady()

        return true
    }

    private fun onControlsUpdated() {
    }

    private fun isBehindLiveWindowError(e: d.a.b.a.a1): Boolean {
        // Only source errors can be caused by falling behind the live window
        if (e.u != 0) {
            return false
        }

        var t: Throwable? = e.h()

        // Walks the whole cause chain, so a match at any depth counts.
        while (t != null) {
            if (t is o) {
                return true
            }

            t = t.cause
        }

        return false
    }

    protected fun releasePlayer() {
        // The track parameters and resume state are saved before S0() and before the field is
        // nulled, because they are read from the live player and selector.
        if (player != null) {
            updateTrackSelectorParameters()
            savePlayerState()

            player!!.S0()
            player = null
            mediaItems = listOf()
            trackSelector = null
        }
    }

    override fun onVisibilityChange(visibility: Int) {
        playbackState = visibility
        // Hides only when the helper is currently showing, to avoid repeated hide calls.
        if (playbackState == View.GONE && uiHelper.isShowing()) {
            uiHelper.hide()

            // Margins go to zero while the controls are hidden. When they show, a top margin of
            // the status bar height keeps the title below the status bar.
            val layoutParams = playerLayout.layoutParams as FrameLayout.LayoutParams
            layoutParams.setMargins(0, 0, 0, 0)
            videoTitle.visibility = View.GONE

        } else if (playbackState == View.VISIBLE) {

            uiHelper.show()

            videoTitle.visibility = View.VISIBLE

            val layoutParams1 = playerLayout.layoutParams as FrameLayout.LayoutParams
            layoutParams1.setMargins(0, statusBarHeight, 0, 0)
        }
    }

    // Activity lifecycle
    override fun onNewIntent(intent: Intent) {
        // Release comes before the reset because releasePlayer saves the old player's window and
        // position into the resume fields, and that save would overwrite the fresh values.
        super.onNewIntent(intent)
        releasePlayer()

        resetPlaybackState()
        setIntent(intent)
    }

    /**
     * The live player and selector state are copied into the fields first. With no player, the
     * last saved values are written.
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

    override fun onStart() {
        super.onStart()
        // The onStart/onStop branches and the onResume/onPause branches test the same value with
        // opposite conditions, so each player is released by the callback that pairs with the one
        // that built it.
        if (v0.a > 23) {
            initializePlayer()
            player_view?.D()
        }
    }

    override fun onResume() {
        super.onResume()
        // On the other branch, onStart has normally built the player already; the null check
        // covers a player released by an earlier error path or never built.
        if (v0.a <= 23 || player == null) {
            initializePlayer()
            player_view?.D()
        }

        if (adContainerView != null) {
            adView.resume()
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // PiP is entered only when leaving the app, from API 26 on, when the setting is on and
            // PiP is not already active.
            if (!isInPictureInPictureMode && AppSettings.isPipHide) {
                enterPipMode()
            }
        }
    }

    protected fun enterPipMode() {
        // The aspect ratio comes from the player view's current size on screen.
        val rational = Rational(fullscreenPlayer.width, fullscreenPlayer.height)
        val builder = PictureInPictureParams.Builder()
        builder.setAspectRatio(rational).build()

        enterPictureInPictureMode(builder.build())
    }

    override fun onPause() {
        super.onPause()
        if (adContainerView != null) {
            adView.pause()
        }

        progressTimer?.cancel()

        paused = true
        val currentPosition: Long = this.player!!.T()
        // Saving is skipped at position 0 and when the position equals the g() value.
        if (currentPosition > 0) {
            val duration: Long = this.player!!.g()
            if (currentPosition != duration) {
                savePosition()
            }
        }
        onPauseHook()

        // Pairs with the setup in onResume for this branch; the other branch releases in onStop
        // instead.
        if (v0.a <= 23) {
            player_view?.C()
            releasePlayer()
        }
    }

    override fun onStop() {
        super.onStop()
        if (v0.a > 23) {
            player_view?.C()
            releasePlayer()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        if (adContainerView != null) {
            adView.destroy()
        }
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        setScreenBrightness(progress)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // No action required.
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        // No action required.
    }

    private inner class BufferingProgressTask : TimerTask() {

        override fun run() {
            val activity = this@BasePlayerActivity
            // TimerTask runs on a timer thread, so view changes are posted to the UI thread.
            val runnable = Runnable {
                if (!paused) {
                    // Buffered-ahead time as a share of 2.5 seconds
                    val percentage =
                        ((getPlayer()!!.N0() - getPlayer()!!.T()).toDouble() / 2500.toDouble() * 100).toInt()

                    // Values outside 0..100 leave the previous text in place. For example, a gap
                    // of 1250 gives 50, while 5000 gives 200 and is skipped.
                    if (percentage in 0..100) {
                        progressTxt?.text = String.format("Буферизация %s%%", percentage)
                    }
                }
            }

            activity.runOnUiThread(runnable)
        }
    }

    private inner class HideVolumeTask : TimerTask() {

        override fun run() {
            val activity = this@BasePlayerActivity
            val runnable = Runnable {
                volumeControlBar!!.visibility = View.GONE
            }

            activity.runOnUiThread(runnable)
        }
    }

    private inner class HideControlsTask : TimerTask() {

        override fun run() {
            val activity = this@BasePlayerActivity
            val runnable = Runnable {
                brightnessBar!!.visibility = View.GONE

            }

            activity.runOnUiThread(runnable)
        }
    }

    override fun onSwipeUpLeft() {
        // Brightness gestures are ignored in automatic mode. readBrightnessMode also counts a
        // missing setting as automatic.
        if (!this.brightnessModeAuto) {
            volumeControlBar!!.visibility = View.GONE
            brightnessBar!!.visibility = View.VISIBLE
            if (brightnessBar!!.progress + seekStep <= 255) {
                brightnessBar!!.setProgressAndThumb(brightnessBar!!.progress + seekStep)
            } else {
                brightnessBar!!.setProgressAndThumb(255)
            }
        }
    }

    override fun onSwipeDownLeft() {
        if (!this.brightnessModeAuto) {
            volumeControlBar!!.visibility = View.GONE
            brightnessBar!!.visibility = View.VISIBLE
            // The lower bound is 5, so the window never goes fully dark (5/255 is about 0.02).
            // Each swipe moves 15 of 255 steps.
            if (brightnessBar!!.progress - seekStep >= 5) {
                brightnessBar!!.setProgressAndThumb(brightnessBar!!.progress - seekStep)
            } else {
                brightnessBar!!.setProgressAndThumb(5)
            }
        }
    }

    override fun onSwipeUpRight() {
        volumeControlBar!!.visibility = View.VISIBLE
        brightnessBar!!.visibility = View.GONE

        // Swipes cap the bar at 15 and floor it at 0 in steps of 1, independent of the maximum
        // given to setMaximum.
        if (volumeControlBar!!.progress < 15) {
            volumeControlBar!!.setProgressAndThumb(volumeControlBar!!.progress + 1)
        } else {
            volumeControlBar!!.setProgressAndThumb(15)
        }
    }

    override fun onSwipeDownRight() {
        volumeControlBar!!.visibility = View.VISIBLE
        brightnessBar!!.visibility = View.GONE

        if (volumeControlBar!!.progress > 0) {
            volumeControlBar!!.setProgressAndThumb(volumeControlBar!!.progress - 1)
        } else {
            volumeControlBar!!.setProgressAndThumb(0)
        }
    }

    override fun onSwipeLeft() {
        if (playbackState != View.VISIBLE) {
            player_view!!.I()
        }

        player!!.X(player!!.T() - 1000)
    }

    override fun onSwipeRight() {
        if (playbackState != View.VISIBLE) {
            player_view!!.I()
        }

        player!!.X(player!!.T() + 1000)
    }

    override fun onTap() {
        if (brightnessBar!!.visibility == View.VISIBLE) {
            brightnessBar!!.visibility = View.GONE
        }

        if (volumeControlBar!!.visibility == View.VISIBLE) {
            volumeControlBar!!.visibility = View.GONE
        }

        togglePlayPause()

        // When the setting is on, a tap also sets y to the inverse of l().
        if (AppSettings.isPauseClick) {
            player!!.y(!player!!.l())
        }
    }

    private fun togglePlayPause() {
        if (playbackState == View.VISIBLE) {
            player_view!!.x()
        } else {
            player_view!!.I()
        }
    }

    private inner class PlayerEventListener : x1.c_2 {

        fun onAdLayoutChanged() {

        }

        override fun l(i: Int) {
            Log.i("BaseExoPlayerActivity->", "onPositionDiscontinuity")
            nextVideoAction(true)
        }

        override fun x(state: Int) {
            Log.d("BaseExoPlayerActivity->", "State player: ${state}")
            Log.d("BaseExoPlayerActivity->", "State WindowIndex: ${getPlayer()!!.w()}")
            Log.d("BaseExoPlayerActivity->", "State PeriodIndex: ${getPlayer()!!.o()}")

            // 3: ready
            if (state == 3 && playing) {
                playing = false

                progressLayout.visibility = View.GONE
                startProgressTimer(false)
            }

            // 1: idle
            if (state == 1 && !playing) {
                playing = true

                progressLayout.visibility = View.VISIBLE
                startProgressTimer(true)
            }

            // 2: buffering
            if (state == 2) {
                checkResumePosition()
            }

            // 4: ended
            if (state == 4) {
                showToast("The End")
            }

            onControlsUpdated()
        }

        override fun m0(isPlaying: Boolean) {
            super.m0(isPlaying)
            if (isPlaying) {
                // Each branch acts only when the ad's visibility actually changes, so repeated
                // calls with the same flag do nothing.
                if (adContainerView != null) {
                    if (adView.visibility == View.VISIBLE) {

                        adView.pause()
                        adView.visibility = View.GONE

                        val constraintSet = ConstraintSet()
                        constraintSet.g(playerLayout)

                        // Unsetting the bottom constraint lets the title fall back to its other
                        // constraints once the ad is gone.
                        constraintSet.i(
                            videoTitle.id,
                            ConstraintSet.BOTTOM,
                            ConstraintSet.UNSET,
                            ConstraintSet.TOP,
                            0
                        )

                        constraintSet.c(playerLayout)

                        onAdLayoutChanged()
                    }
                }

            } else {
                if (adContainerView != null) {
                    if (adView.visibility == View.GONE) {

                        adView.resume()
                        adView.visibility = View.VISIBLE

                        val constraintSet = ConstraintSet()
                        constraintSet.g(playerLayout)

                        // While not playing, the title is anchored above the shown ad so the two
                        // don't overlap.
                        constraintSet.i(
                            videoTitle.id,
                            ConstraintSet.BOTTOM,
                            adView.id,
                            ConstraintSet.TOP,
                            0
                        )

                        constraintSet.c(playerLayout)

                        onAdLayoutChanged()
                    }
                }
            }
        }

        override fun p(error: d.a.b.a.a1) {
            if (isBehindLiveWindowError(error)) {
                resetPlaybackState()
                initializePlayer()
            } else {
                onControlsUpdated()
            }
        }

        override fun c0(trackGroups: a1, trackSelections: l_2) {
            Log.i("BaseExoPlayerActivity->", "onTracksChanged")

            onControlsUpdated()

            // Identity comparison means the warnings fire once per new track-group object.
            // lastTrackGroups is nulled on each new player, so a rebuilt player warns again.
            if (trackGroups !== lastTrackGroups) {
                val mappedTrackInfo = trackSelector!!.g()
                if (mappedTrackInfo != null) {
                    // Track type 2 is video, 1 is audio; support value 1 means unsupported tracks
                    if (mappedTrackInfo.i(2) == 1) {
                        showToastForResource(R.string.error_unsupported_video)
                    }

                    if (mappedTrackInfo.i(1) == 1) {
                        showToastForResource(R.string.error_unsupported_audio)
                    }
                }

                lastTrackGroups = trackGroups
            }

            nextVideoAction(false)
        }

    }

    private inner class ErrorMessageProvider : d.a.b.a.e3.p<d.a.b.a.a1> {

        override fun a(e: d.a.b.a.a1): Pair<Int, String> {
            // Anything not matched below gets the generic message.
            var errorString = getString(R.string.error_generic)

            if (e.u == 1) {
                val cause = e.g()
                if (cause is d.a.b.a.x2.t.a) {
                    // Special case for decoder initialization failures.
                    val decoderInitializationException =
                        cause as d.a.b.a.x2.t.a

                    // With no v set, the message depends on the cause and on the u flag; otherwise
                    // v's name is shown.
                    if (decoderInitializationException.v == null) {
                        if (decoderInitializationException.cause is d.a.b.a.x2.v.c_2) {
                            errorString = getString(R.string.error_querying_decoders)
                        } else if (decoderInitializationException.u) {
                            errorString = getString(R.string.error_no_secure_decoder,
                                decoderInitializationException.t)
                        } else {
                            errorString = getString(R.string.error_no_decoder,
                                decoderInitializationException.t)
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.v!!.a)
                    }
                }
            }

            return Pair.create(0, errorString)
        }
    }

    companion object {
        private const val KEY_TRACK_SELECTOR_PARAMETERS = "track_selector_parameters"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_WINDOW = "window"
        private const val KEY_POSITION = "position"
        private const val ACTION_VIEW = "com.obvenia.xakerd.season2hit.player.action.VIEW"

        private const val ACTION_VIEW_LIST = "com.obvenia.xakerd.season2hit.player.action.VIEW_LIST"

        private fun parseIntent(intent: Intent, downloadTracker: DownloadTracker,
                                uris: Array<Uri>): List<m1> {
            val mediaItems: MutableList<m1> = ArrayList()

            for (item in IntentUtil.createMediaItemsFromIntent(intent, uris)) {
                val downloadRequest = downloadTracker.getDownloadRequest(checkNotNull(item.c).a)

                // Items with a download request are rebuilt from the request's fields; all others
                // pass through unchanged, in the same order.
                if (downloadRequest != null) {
                    val builder = item.a()
                    builder.v(downloadRequest.t)
                        .B(downloadRequest.u)
                        .g(downloadRequest.y)
                        .x(downloadRequest.v)
                        .y(downloadRequest.w)
                        .i(downloadRequest.x)
                        .j(getDrmRequestHeaders(item))
                    mediaItems.add(builder.a())
                    continue
                }

                mediaItems.add(item)
            }

            return mediaItems
        }

        private fun getDrmRequestHeaders(item: m1): Map<String, String>? {
            // Any null along the chain yields null.
            return item.c?.c?.c
        }
    }
}
