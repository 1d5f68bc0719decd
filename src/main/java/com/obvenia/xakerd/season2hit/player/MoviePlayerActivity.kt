/*
 * Plays video on top of BasePlayerActivity and keeps its playback position in the MarkMovie table,
 * keyed by the id_video extra. createIntent packs the name, uri list and id, and initViews reads
 * the name and id back. getSavedPosition reads the position and savePosition writes it, both using
 * the same _id = idVideo row. A function button opens a PlayerMenu that is built on first use,
 * with items for picture-in-picture, playback speed and rewind.
 */
package com.obvenia.xakerd.season2hit.player

import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.ImageButton
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class MoviePlayerActivity : BasePlayerActivity() {
    private lateinit var nameFilm: String
    private var idVideo: Long = 0
    private var playerMenu: PlayerMenu? = null

    override fun initViews() {
        // The !! throws if name_film is missing, so the activity needs an intent with the same
        // extras as createIntent builds. id_video falls back to 0.
        nameFilm = intent.getStringExtra("name_film")!!
        idVideo = intent.getLongExtra("id_video", 0)

        findViewById<ImageButton>(R.id.btn_fun).setOnClickListener {
            showPlayerMenu(it)
        }
    }

    private fun showPlayerMenu(view: View) {
        // The menu is built once on the first tap and then reused. Item positions follow the
        // drawable order: download, picture-in-picture, speed, rewind.
        if (playerMenu == null) {
            playerMenu = PlayerMenu(this, findViewById<StyledPlayerView>(R.id.player_view))
                .setItems(resources.getStringArray(R.array.player_fun_item),
                    arrayOf(ContextCompat.getDrawable(this, R.drawable.exo_controls_download),
                            ContextCompat.getDrawable(this, R.drawable.exo_controls_pip),
                            ContextCompat.getDrawable(this, R.drawable.exo_controls_speed),
                            ContextCompat.getDrawable(this, R.drawable.exo_ic_rewind)))
            playerMenu!!.setOnItemClickListener { which ->
                when (which) {
                    0 -> {
                        Toast.makeText(this, "На данный момент функция не работает!", Toast.LENGTH_SHORT).show()
                    }
                    1 -> {
                        try {
                            // Picture-in-picture needs API 26. Older versions and any exception
                            // thrown while entering it both show the same not-supported message.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                enterPipMode()
                            } else {
                                Toast.makeText(
                                    this,
                                    R.string.message_pip_not_support,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(
                                this,
                                R.string.message_pip_not_support,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    2 -> {
                        // Seeds the speed menu with the current speed. The chosen value comes back
                        // through the speed listener set below.
                        playerMenu!!.showSpeedMenu(getPlayer()!!.playbackParameters.speed)
                    }
                    3 -> {
                        playerMenu!!.rewind()
                    }
                }
            }
            playerMenu!!.setOnSpeedChangeListener { speed ->
                setPlaybackSpeed(speed)
            }
        }
        playerMenu!!.show()
    }

    private fun setPlaybackSpeed(speed: Float) {
        // PlaybackParameters with one argument changes only the speed and leaves pitch at its
        // default.
        getPlayer()!!.setPlaybackParameters(PlaybackParameters(speed))
    }

    override fun onPlayerReady() {}

    override fun onPauseHook() {
    }

    override fun nextVideoAction(fromDiscontinuity : Boolean) {
        // currentIndex comes from the base class. When the player has moved to another window,
        // playWhenReady is cleared, so playback stops there instead of running on.
        if (getPlayer()!!.currentWindowIndex != currentIndex) {
            getPlayer()!!.playWhenReady = false
        }
    }

    override fun getDefaultUris(): Array<String> {
        return arrayOf()
    }

    override fun getSavedPosition() : Int {
        var currentPosition = 0
        database.use {
            select("MarkMovie", "lastDuration")
                .whereArgs("_id = $idVideo")
                .exec {
                    // Without a matching row the position stays 0. For example, id 7 with
                    // lastDuration 95000 returns 95000.
                    if (count > 0 && moveToFirst()) {
                        currentPosition = getInt(0)
                    }
                }
        }
        return currentPosition
    }

    override fun savePosition() {
        database.use {
            // Writes to the same row that getSavedPosition reads. If no row has this id, the update
            // changes nothing.
            update("MarkMovie",
                "lastDuration" to getPlayer()!!.currentPosition)
                .whereArgs("_id = $idVideo")
                .exec()
        }
    }

    companion object {
        fun createIntent(context: Context, urls: Array<String>, nameFilm: String, idVideo: Long): Intent {
            // name_film and id_video are the extras read in initViews.
            return Intent(context, MoviePlayerActivity::class.java)
                .setAction("com.obvenia.xakerd.season2hit.player.action.VIEW_LIST")
                .putExtra("name_film", nameFilm)
                .putExtra("uri_list", urls)
                .putExtra("id_video", idVideo)
        }
    }
}
