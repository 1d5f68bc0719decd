/*
 * Plays a downloaded video and keeps its playback position in the lastDuration column of the
 * OfflineVideo table, in the row whose url equals arrayUri.first(). createIntent packs a title and
 * a one-element URI array, and initViews reads them back with non-null assertions and wires the
 * options button. The overridden position hooks getSavedPosition, savePosition and
 * clearLastDuration all work on that same row. The options menu is built on the first tap and then
 * reused. It offers picture-in-picture, deletion of the download together with its row, and
 * playback speed.
 */
package com.obvenia.xakerd.season2hit.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class OfflinePlayerActivity : BasePlayerActivity() {

    private lateinit var nameFilm: String
    private var playerMenu: PlayerMenu? = null

    companion object {
        /**
         * The single url is wrapped in an array under "uri_list". initViews needs that array to
         * have at least one element and needs "name_film" to be present.
         */
        fun createIntent(context: Context, url: String, nameFilm: String): Intent {
            return Intent(context, OfflinePlayerActivity::class.java)
                .setAction("com.obvenia.xakerd.season2hit.player.action.VIEW_LIST")
                .putExtra("name_film", nameFilm)
                .putExtra("uri_list", arrayOf(url))
        }
    }

    override fun getDefaultUris(): Array<String> {
        return arrayOf()
    }

    override fun initViews() {
        // Both extras are read with !!, so opening the activity without the extras that
        // createIntent adds throws here.
        nameFilm = intent.getStringExtra("name_film")!!
        val uriList = intent.getStringArrayExtra("uri_list")!!
        // The first URI is captured once for the menu, so deletion always targets this entry,
        // however many URIs the list holds.
        val uriFirst = uriList[0]

        findViewById<ImageButton>(R.id.btn_fun).setOnClickListener { view ->
            onOptionsClicked(uriFirst, view)
        }
    }

    override fun onPlayerReady() {
        // nameFilm is lateinit and is set in initViews. Reaching this line before initViews has
        // run throws.
        findViewById<TextView>(R.id.videoTitle).text = nameFilm
    }

    override fun onPauseHook() {
    }

    override fun nextVideoAction(fromDiscontinuity: Boolean) {
        // Runs on every item change; the stored position is cleared only when the current index
        // differs from currentIndex, which is then updated to that index.
        val position = getPlayer()!!.currentWindowIndex
        // Another item started playing: its stored position is reset
        if (position != currentIndex) {
            currentIndex = position
            Log.d("BaseExoPlayerActivity->", "saveMark from onPositionDiscontinuity")
            clearLastDuration()
        }
    }

    override fun getSavedPosition(): Int {
        var lastDuration = 0
        database.use {
            // This is a parameterised match on url. If no row matches, the cursor is empty and
            // lastDuration stays 0.
            select("OfflineVideo", "lastDuration").whereSimple(" \"url\" = ? ", "${arrayUri.first()}").exec {
                if (count > 0 && moveToFirst()) {
                    // Only the first matching row is read, and its value is taken as an Int.
                    lastDuration = getInt(0)
                }
            }
        }
        return lastDuration
    }

    override fun savePosition() {
        database.use {
            // Overwrites the position stored for the first URI; getSavedPosition reads it back from the
            // same column.
            update("OfflineVideo", "lastDuration" to getPlayer()!!.currentPosition)
                .whereSimple(" \"url\" = ? ", "${arrayUri.first()}")
                .exec()
        }
    }

    /**
     * This always clears the row of arrayUri.first(), whichever item index has just become
     * current. After it runs, getSavedPosition returns 0 until savePosition writes again.
     */
    private fun clearLastDuration() {
        database.use {
            update("OfflineVideo", "lastDuration" to 0)
                .whereSimple(" \"url\" = ? ", "${arrayUri.first()}")
                .exec()
        }
    }

    private fun onOptionsClicked(url: String, view: View) {
        // The menu is built once and cached in playerMenu. Later taps only call show on the same
        // instance, whose listeners are already attached.
        if (playerMenu == null) {
            playerMenu = PlayerMenu(this, findViewById<StyledPlayerView>(ViewIds.player_view))
                    .setItems(
                            arrayOf(
                                    getString(R.string.pip_mode),
                                    getString(R.string.delete_from_library),
                                    getString(R.string.speed_player),
                                    getString(R.string.cancel)
                            ),
                            arrayOf(
                                    ContextCompat.getDrawable(this, R.drawable.exo_controls_pip),
                                    ContextCompat.getDrawable(this, R.drawable.exo_action_cancel),
                                    ContextCompat.getDrawable(this, R.drawable.exo_controls_speed),
                                    ContextCompat.getDrawable(this, R.drawable.exo_ic_rewind)
                            ))
            // The position is the index into the item array above: 0 is PiP, 1 is delete, 2 is speed
            // and 3 is cancel.
            playerMenu!!.setOnItemClickListener { position ->
                when (position) {
                    0 -> {
                        try {
                            // Picture-in-picture needs API 26. Older devices and any exception
                            // from enterPipMode both end in the same not-supported toast.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                enterPipMode()
                            } else {
                                Toast.makeText(this, R.string.message_pip_not_support, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this, R.string.message_pip_not_support, Toast.LENGTH_SHORT).show()
                        }

                    }
                    1 -> {
                        AppHelper.showConfirmDialog(this, R.string.delete_video_offline, positiveFunction = {
                            if (AppHelper.isNetworkAvailable(this)) {
                                // The download service is started with ACTION_INIT before
                                // DownloadManagerHelper removes the download for the same url.
                                startService(
                                        Intent(
                                                this,
                                                DemoDownloadService::class.java
                                        ).setAction(DownloadService.ACTION_INIT)
                                )
                                database.use {
                                    DownloadManagerHelper.getInstance(applicationContext)
                                            .removeDownload(Uri.parse(url))
                                    // The row is deleted by a named url argument. The download and
                                    // the table row are both keyed by this url string.
                                    delete("OfflineVideo", " url = {url} ", "url" to url)
                                    // The flag is set to true, and the activity then leaves
                                    // through onBackPressed because its video has been removed.
                                    AppSettings.isOfflineVideoSorted = true
                                    onBackPressed()
                                }
                            } else {
                                Toast.makeText(this, R.string.join_in_network, Toast.LENGTH_SHORT).show()
                            }
                        })
                    }
                    // The speed submenu opens seeded with the player's current speed. The chosen
                    // value comes back through the speed-change listener set below.
                    2 -> playerMenu!!.showSpeedMenu(getPlayer()!!.playbackParameters.speed)
                    3 -> playerMenu!!.hide()
                }
            }
            playerMenu!!.setOnSpeedChangeListener { speed -> setPlaybackSpeed(speed) }
        }
        playerMenu!!.show()
    }

    private fun setPlaybackSpeed(speed: Float) {
        // The single-argument PlaybackParameters constructor changes only the speed and leaves
        // pitch at its default.
        getPlayer()!!.setPlaybackParameters(PlaybackParameters(speed))
    }
}
