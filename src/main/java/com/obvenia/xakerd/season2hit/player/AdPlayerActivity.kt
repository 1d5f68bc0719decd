/*
 * Plays a bundled clip, possibly with ads attached through extras whose keys start with
 * "ad_tag_uri_", and runs one action chosen by the caller when the viewer is done. createIntent
 * packs the action number and its text into the intent, and initViews reads them back. initViews
 * also wires a menu built on first tap, whose first item runs the action only once areAdsFinished
 * reports every ad group of the current period as played. performAction copies the text, opens it
 * in an external app, or returns RESULT_OK, and then always finishes. Position saving and resuming
 * are turned off, so the clip restarts each time.
 */
package com.obvenia.xakerd.season2hit.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.ImageButton
import android.widget.Toast
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.R
import androidx.core.content.ContextCompat

class AdPlayerActivity : BasePlayerActivity() {

    private var adCount = 0
    private var actionText: String = ""
    private var actionNumber = -1

    private var funMenu: PlayerMenu? = null

    /**
     * Counts keys, not values: each extra whose name starts with the prefix counts as one ad tag,
     * and with no extras the list is empty.
     */
    private val adTagUris: List<String>
        get() = intent.extras?.keySet()?.filter { it.startsWith("ad_tag_uri_") } ?: listOf()

    override fun getDefaultUris(): Array<String> = arrayOf("asset:///seasonhit.mp4")

    override fun initViews() {
        // Read once here; areAdsFinished treats adCount == 0 as no ad requested and allows the
        // action at once.
        adCount = adTagUris.size
        // Stays -1 when the extra is absent, which matches no branch of performAction, so the
        // activity just finishes.
        actionNumber = intent.getIntExtra(ACTION_NUMBER_EXTRA, -1)
        actionText = intent.getStringExtra(TEXT_EXTRA) ?: ""

        findViewById<ImageButton>(R.id.btn_fun).setOnClickListener {
            // The menu is built on the first tap and reused, so its listeners are attached only
            // once; positions 0 to 3 below must follow the order of R.array.player_fun_item and of
            // the icons.
            if (funMenu == null) {
                funMenu = PlayerMenu(this@AdPlayerActivity, findViewById<StyledPlayerView>(R.id.player_view)).setItems(
                    resources.getStringArray(R.array.player_fun_item),
                    arrayOf(
                        ContextCompat.getDrawable(
                            this,
                            R.drawable.exo_controls_download
                        ),
                        ContextCompat.getDrawable(this, R.drawable.exo_controls_pip),
                        ContextCompat.getDrawable(this, R.drawable.exo_controls_speed),
                        ContextCompat.getDrawable(this, R.drawable.exo_ic_rewind)
                    )
                )

                funMenu?.let { menu ->
                    menu.setOnItemClickListener { position ->
                        when (position) {
                            0 -> onDownloadClicked()
                            // Picture-in-picture needs API 26, so on older devices this tap does
                            // nothing.
                            1 -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) enterPipMode()
                            2 -> menu.showSpeedMenu(getPlayer()!!.playbackParameters.speed)
                            3 -> menu.rewind()
                        }
                    }
                    menu.setOnSpeedChangeListener {
                        applySpeed(it)
                    }
                }
            }

            it.clearFocus()
            funMenu?.show()
        }
    }

    override fun nextVideoAction(fromDiscontinuity: Boolean) {
        // Rechecks the pause rule, using the player's current playWhenReady, whenever the base
        // class moves on to the next video.
        onPlayWhenReadyChanged(getPlayer()!!.playWhenReady)
    }

    private fun onPlayWhenReadyChanged(playWhenReady: Boolean) {
        // Pauses and lets the screen sleep when the player has left the window at currentIndex
        // while autoNext is off; if playback is already paused, nothing changes.
        if (getPlayer()!!.currentWindowIndex != currentIndex && !AppSettings.autoNext && playWhenReady) {
            getPlayer()!!.playWhenReady = false
            findViewById<StyledPlayerView>(R.id.player_view).keepScreenOn = false
        }
    }

    private fun onDownloadClicked() {
        if (areAdsFinished()) {
            performAction()
        } else {
            Toast.makeText(this, "Для выполнения действия, смотрите рекламу до конца", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * True when no ad was asked for, or when every ad group of the current video has been played,
     * skipped or has failed.
     */
    private fun areAdsFinished(): Boolean {
        val player = getPlayer()
        // If ads were requested but there is no player or the timeline is still empty, this
        // returns false, so the action stays blocked until the ad data has loaded.
        if (adCount == 0 || player == null || player.currentTimeline.isEmpty) {
            return adCount == 0
        }
        val period = player.currentTimeline.getPeriod(player.currentPeriodIndex, Timeline.Period())
        // A period with no ad groups gives true, because all() on an empty range is true.
        return (0 until period.adGroupCount).all { period.hasPlayedAdGroup(it) }
    }

    override fun onPlayerReady() {
    }

    // The clip is not resumed: nothing is kept on pause, and it always starts from the beginning,
    // so no resume question is asked.
    override fun onPauseHook() {
    }

    override fun savePosition() {
    }

    /**
     * Returning 0 makes playback start at the beginning whatever was stored.
     */
    override fun getSavedPosition(): Int = 0

    fun performAction() {
        when (actionNumber) {
            0 -> {
                //копируем ссылку в буфер обмена
                val clipboardManager =
                    getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = ClipData.newPlainText("url", actionText)
                clipboardManager.setPrimaryClip(clipData)
                Toast.makeText(this, "Скопированно в буфер обмена", Toast.LENGTH_SHORT).show()
            }
            1 -> {
                //открываем ссылку в внешнем плеере
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                intent.setDataAndType(Uri.parse(actionText), "video/mp4")
                startActivity(Intent.createChooser(intent, "Скачать с помощью"))
            }
            2 -> {
                // Hands the launching intent back to the caller as the result, with all its
                // extras.
                setResult(RESULT_OK, intent)
            }
        }
        // Reached for every action number, including unknown ones, so the screen always closes
        // here.
        finish()
    }

    private fun applySpeed(speed: Float) {
        getPlayer()!!.setPlaybackParameters(PlaybackParameters(speed))
    }

    override fun onBackPressed() {
        // Back press runs the action directly, without the areAdsFinished check that the menu item
        // uses, and then closes the activity.
        performAction()
    }

    companion object {

        /**
         * These keys are shared by createIntent and initViews and must stay in sync.
         */
        private const val ACTION_NUMBER_EXTRA = "action_number_extra"
        private const val TEXT_EXTRA = "text_extra"

        fun createIntent(context: Context, actionNumber: Int, text: String): Intent {
            val intent = Intent(context, AdPlayerActivity::class.java)
                .putExtra(ACTION_NUMBER_EXTRA, actionNumber)
                .putExtra(TEXT_EXTRA, text)
                .setAction("com.obvenia.xakerd.season2hit.player.action.VIEW_LIST")

            val apiUrl = "ads_vamp_2"
            // The ad tag is added only while isLoadReady() is false; otherwise the intent carries
            // no ad key and adCount becomes 0.
            if (!AppSettings.isLoadReady()) {
                intent.putExtra("ad_tag_uri_0", "${AppSettings.siteUrl}/api/$apiUrl")
            }

            return intent
        }
    }
}
