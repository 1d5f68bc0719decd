/*
 * Plays a run of a season's episodes, starting from the episode index passed in the intent, and
 * records viewing progress in the "Mark" and "History" tables. It fills in overrides of
 * BasePlayerActivity: getDefaultUris supplies the source list, initViews reads the extras and
 * wires the function menu, getSavedPosition and savePosition read and write the resume point, and
 * nextVideoAction reacts to item changes. currentIndex is relative to firstIndex, so the 1-based
 * episode number is always firstIndex + currentIndex + 1. idVideo names the Mark row of the
 * playing episode, and saveMark repoints it whenever the episode changes.
 */
package com.obvenia.xakerd.season2hit.player

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.util.MimeTypes
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class PlayerActivity : BasePlayerActivity() {
    /**
     * Index of the first playlist item within the season's episode list; -1 when the extra is
     * absent.
     */
    private var firstIndex = 0
    /**
     * 1 means HD, as set by createIntent from its isHD flag.
     */
    private var quality = 0

    /**
     * _id of the Mark row for the playing episode; it is interpolated directly into the where
     * clauses below.
     */
    private var idVideo: Long = 0
    private lateinit var idSerial: String
    private lateinit var translate: String
    private lateinit var nameFilm: String
    /**
     * Absolute count used in the title; for example firstIndex 3 with 5 sources gives 8.
     */
    private var totalEpisodes = 0
    private var playerMenu: PlayerMenu? = null

    /**
     * Reads lastDuration from the Mark row whose _id is idVideo; returns 0 when no row matches.
     */
    override fun getSavedPosition(): Int {
        var duration = 0
        database.use {
            select("Mark", "lastDuration")
                .whereSimple("_id = $idVideo")
                .exec {
                    if (count > 0 && moveToFirst()) duration = getInt(0)
                }
        }
        return duration
    }

    /**
     * Reads the extras itself, so its result does not depend on initViews having run;
     * requireNoNulls throws if any source name is null.
     */
    override fun getDefaultUris(): Array<String> {
        firstIndex = intent.getIntExtra("first_index", -1)
        quality = intent.getIntExtra("quality", -1)
        return AppHelper.getSourceNames(firstIndex, quality == 1, true).requireNoNulls()
    }

    override fun initViews() {
        firstIndex = intent.getIntExtra("first_index", -1)
        quality = intent.getIntExtra("quality", -1)
        idVideo = intent.getLongExtra("id_video", 0)
        // The three string extras are forced non-null and throw if missing; createIntent always
        // puts them.
        idSerial = intent.getStringExtra("idSerial")!!
        translate = intent.getStringExtra("translate")!!
        nameFilm = intent.getStringExtra("name_film")!!
        // Needs arrayUri to be filled already, since the total is derived from its size.
        totalEpisodes = arrayUri.size + firstIndex

        findViewById<ImageButton>(R.id.btn_fun).setOnClickListener { v ->
            if (playerMenu == null) {
                val playerView = findViewById<StyledPlayerView>(R.id.player_view)
                val titles = resources.getStringArray(R.array.player_fun_item)
                // Drawable order must match the titles array and the positions 0 to 3 handled in
                // the click listener.
                val drawables = arrayOf(
                    ContextCompat.getDrawable(
                        this@PlayerActivity,
                        R.drawable.exo_controls_download
                    ),
                    ContextCompat.getDrawable(
                        this@PlayerActivity,
                        R.drawable.exo_controls_pip
                    ),
                    ContextCompat.getDrawable(
                        this@PlayerActivity,
                        R.drawable.exo_controls_speed
                    ),
                    ContextCompat.getDrawable(this@PlayerActivity, R.drawable.exo_ic_rewind)
                )
                playerMenu = PlayerMenu(this, playerView).setItems(
                    titles,
                    drawables
                )

                playerMenu!!.setOnItemClickListener { position ->
                    when (position) {
                        0 -> {
                            // On API 28 and above a missing foreground permission is requested and
                            // this tap is dropped, so the user has to tap again after granting it.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                if (!AppHelper.hasForegroundPermission(this@PlayerActivity)) {
                                    AppHelper.requestForegroundPermission(this@PlayerActivity)
                                    return@setOnItemClickListener
                                }
                            }

                            // The label carries the 1-based episode number, e.g. firstIndex 2 and
                            // currentIndex 1 give "Серия 4", and the download takes the current
                            // item's URI.
                            DownloadManagerHelper.getInstance(this@PlayerActivity)
                                .startDownload(
                                    supportFragmentManager,
                                    "$idSerial##$nameFilm Серия ${firstIndex + 1 + currentIndex}", arrayUri[currentIndex]
                                )
                        }

                        1 -> {
                            // Picture-in-picture needs API 26; older devices and any exception
                            // from enterPipMode both end in the same toast.
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    enterPipMode()
                                } else {
                                    Toast.makeText(
                                        this@PlayerActivity,
                                        R.string.message_pip_not_support,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } catch (ex: Exception) {
                                Toast.makeText(
                                    this@PlayerActivity,
                                    R.string.message_pip_not_support,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }

                        // This item only shows the current speed. The speed itself changes through
                        // setOnSpeedChangeListener.
                        2 -> playerMenu!!.showSpeedMenu(getPlayer()!!.playbackParameters.speed)

                        3 -> playerMenu!!.rewind()
                    }
                }

                playerMenu!!.setOnSpeedChangeListener { speed -> this@PlayerActivity.setPlaybackSpeed(speed) }
            }
            playerMenu!!.show()
        }
    }

    /**
     * An unchanged window index means there was no move to another item, so nothing is saved.
     */
    override fun nextVideoAction(fromDiscontinuity: Boolean) {
        val index = getPlayer()!!.currentWindowIndex
        if (index == currentIndex) return

        // With auto-next off, a transition caused by playback is paused instead of followed.
        // currentIndex is left unchanged, so the next call sees the index differ again.
        if (!AppSettings.autoNext && fromDiscontinuity) {
            getPlayer()!!.playWhenReady = false
            return
        }

        // currentIndex must be updated before saveMark, because saveMark derives the new episode
        // number and labels from it.
        currentIndex = index
        Log.d("BaseExoPlayerActivity->", "saveMark from onPositionDiscontinuity")
        saveMark()
        onPlayerReady()
    }

    /**
     * Stores the absolute episode index (firstIndex + currentIndex) along with the identifiers, so
     * the same episode can be found again from preferences.
     */
    override fun onPauseHook() {
        sPref.edit {
            putString("id_serial", idSerial)
                .putString("translate", translate)
                .putInt("current_video", firstIndex + currentIndex)
                .putInt("quality", quality)
                .putLong("id_video", idVideo)
                .putBoolean("visited_player", true)
                .putString("name_film", nameFilm)
        }
    }

    /**
     * For example, firstIndex 3, currentIndex 0 and 8 total pass 4 and 8 into the name_seria
     * format string.
     */
    override fun onPlayerReady() {
        val title = findViewById<TextView>(R.id.videoTitle)
        title.text = String.format(
            getString(R.string.name_seria),
            nameFilm,
            firstIndex + 1 + currentIndex,
            totalEpisodes
        )
    }

    override fun savePosition() {
        database.use {
            // The episode counts as finished only when the duration is known (positive) and no
            // more than 2000 ms are left; e.g. 1500 ms before the end gives 1.
            val end =
                if (getPlayer()!!.duration > 0 && getPlayer()!!.duration - getPlayer()!!.currentPosition <= 2000) 1 else 0
            update(
                "Mark",
                "lastDuration" to getPlayer()!!.currentPosition,
                "endBool" to end
            ).whereSimple("_id = $idVideo").exec()
        }
    }

    /**
     * Closes the old Mark row, then finds or creates the Mark row for the new episode and repoints
     * idVideo to it, then inserts or updates the serial's History row.
     */
    private fun saveMark() {
        database.use {
            // This runs before idVideo is reassigned, so it marks the episode being left as ended
            // with a zero position.
            update(
                "Mark",
                "lastDuration" to 0,
                "endBool" to 1
            ).whereSimple("_id = $idVideo").exec()

            // The row is matched by serial, translation name and the label "N Серия", and column 0
            // of the result is taken as the new idVideo.
            select("Mark")
                .whereSimple(
                    "idSerial = ? and translate = ? and\n" +
                            "                name = ?",
                    idSerial,
                    SeasonState.translateName,
                    "${firstIndex + currentIndex + 1} Серия"
                )
                .exec {
                    idVideo = if (count > 0) {
                        if (moveToFirst()) this.getInt(0).toLong() else 0
                    } else {
                        // When no row exists, one is inserted and its returned row id becomes
                        // idVideo.
                        insert(
                            "Mark",
                            "idSerial" to idSerial,
                            "translate" to SeasonState.translateName,
                            "name" to "${firstIndex + currentIndex + 1} Серия",
                            "number" to firstIndex + currentIndex + 1
                        )
                    }

                }
            // History is treated as one row per idSerial: an existing row only gets its message
            // replaced, otherwise a full row is inserted.
            select("History")
                .whereSimple("idSerial = ?", idSerial)
                .exec {
                    if (count > 0) {
                        update(
                            "History",
                            "message" to SeasonState.episodeLabels[firstIndex + currentIndex]
                        )
                            .whereSimple("idSerial = ?", idSerial).exec()
                    } else {
                        insert(
                            "History",
                            "idSerial" to idSerial,
                            "translate" to SeasonState.translateName,
                            "name" to SeasonState.getSeasonLabelPrefix(),
                            "message" to SeasonState.episodeLabels[firstIndex + currentIndex],
                            "url" to SeasonState.seasonUrl
                        )
                    }
                }
        }
        // The flag is set after the database work, whichever branch ran.
        AppSettings.isHistorySorted = true
        Toast.makeText(this, SeasonState.episodeLabels[firstIndex + currentIndex], Toast.LENGTH_SHORT).show()
    }

    private fun setPlaybackSpeed(speed: Float) {
        getPlayer()!!.setPlaybackParameters(PlaybackParameters(speed))
    }

    companion object {
        /**
         * Builds the intent PlayerActivity reads back; position becomes first_index and isHD
         * becomes quality 1 or 0, and the string arguments default to the current SeasonState.
         */
        fun createIntent(
            context: Context,
            position: Int,
            isHD: Boolean,
            idVideo: Long,
            idSerial: String = SeasonState.seasonId,
            translate: String = SeasonState.translateName,
            nameFilm: String = SeasonState.getSeasonLabelPrefix()
        ): Intent {
            return Intent(
                context,
                PlayerActivity::class.java
            )
                .setAction("com.obvenia.xakerd.season2hit.player.action.VIEW_LIST")
                .putExtra("idSerial", idSerial)
                .putExtra("translate", translate)
                .putExtra("name_film", nameFilm)
                .putExtra("first_index", position)
                .putExtra("id_video", idVideo)
                .putExtra("quality", if (isHD) 1 else 0)
                .apply {
                    // Subtitle extras are added only when the starting episode has a non-empty
                    // subtitle URL and subtitles are enabled in settings.
                    if (SeasonState.subtitleUrls[position]=="" || !AppSettings.subtitle) {
                        return@apply
                    } else {
                        // Subtitles are numbered from 0 starting at the selected episode
                        var i = 0
                        // For example, position 3 puts episode 3's URL under subtitle_uri_0 and
                        // episode 4's under subtitle_uri_1, and every entry is marked as VTT in
                        // "rus".
                        for (index in position until SeasonState.subtitleUrls.size) {
                            putExtra("subtitle_uri_$i", SeasonState.subtitleUrls[index])
                            putExtra("subtitle_mime_type_$i", MimeTypes.TEXT_VTT)
                            putExtra("subtitle_language_$i", "rus")
                            putExtra("is_subtitle", true)
                            i++
                        }
                        SeasonState.subtitleUrls.forEachIndexed { _, _ -> }
                    }
                }
        }
    }
}
