/*
 * Reads the highest-numbered mark and the favorite translate of one serial, loads its season
 * through SeasonController, then reports seven values to onResult. Both queries and the season
 * load run inside one database use block on the calling background thread. SeasonState lists are
 * read only after load and the optional playlist reload have run. The loading dialog is dismissed
 * and onResult called together on the UI thread.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.Favorite
import com.obvenia.xakerd.season2hit.Mark
import com.obvenia.xakerd.season2hit.controller.SeasonController
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList
import org.jetbrains.anko.db.parseOpt
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread

/**
 * Reads the last mark and the saved translate of a serial from the local
 * database, loads the season and passes the results to [onResult]
 * on the UI thread.
 */
internal class SerialLoadTask(
    private val context: Context,
    private val idSerial: String,
    private val urlSerial: String,
    private val dialog: LoadingDialog,
    private val onResult: (Boolean, Int, Boolean, Int, String, String, String) -> Unit
) {
    /**
     * Must run on a background async context; only the final dismissal and callback are posted to
     * the UI thread.
     */
    fun loadSerial(asyncContext: AnkoAsyncContext<AppHelper>) {
        // Defaults reported when nothing is found: episode 0, id 0, sync invalid, HD off, empty
        // translate.
        var episodeToSee = 0
        var isValidSync = false
        var isHdEnabled = false
        var episodeId = 0
        var translate = ""

        context.database.use {
            // Get info about current episode (last by default)
            val markEpisode = select("Mark").whereSimple("idSerial=?", idSerial)
                .orderBy("number", SqlOrderDirection.DESC)
                .exec { parseList(classParser<Mark>()) }.firstOrNull()

            // Without a mark row episodeToSee and episodeId stay 0, which later keeps isValidSync
            // false.
            if (markEpisode != null) {
                // A null number counts as 0 and also disables the step-back below.
                episodeToSee = markEpisode.number ?: 0
                episodeId = markEpisode._id
            }

            // Get the translate saved with the favorite
            val lastTranslate = select("Favorite")
                .whereSimple("idSerial=?", idSerial)
                .exec { parseOpt(classParser<Favorite>()) }

            // No favorite row or a null translate gives an empty translate.
            translate = lastTranslate?.translate ?: ""
            // Only an exact match is blanked here, and onResult receives the blanked value.
            if (translate == "Стандартный") {
                translate = ""
            }
            val seasonInfo = SeasonInfo(idSerial = idSerial, urlSerial = urlSerial, translate = translate)
            val seasonController = SeasonController(seasonInfo)
            // HD is reported only when both hdVideo and showHints are on.
            isHdEnabled = AppSettings.hdVideo && AppSettings.showHints
            seasonController.load()
            // Read after load so the loaded film name is returned.
            val nameFilm = seasonController.seasonInfo.nameFilm

            // The playlist reload is skipped when no translate names are present.
            if (SeasonState.translateNames.size != 0) {
                seasonController.reloadPlaylist(false)
            }

            // Step back to the marked episode if the loaded episode list holds it
            if (episodeToSee != 0 && episodeId != 0) {
                // The mark number becomes a zero-based index: number 5 with at least 5 sdUrls
                // gives 4 and isValidSync true; with 3 sdUrls it stays 5 and false.
                if (SeasonState.sdUrls.size >= episodeToSee) {
                    episodeToSee -= 1
                    isValidSync = true
                }
            }
            // The dialog is dismissed before results are handed over.
            asyncContext.uiThread {
                dialog.dismissDialog()
                onResult(isValidSync, episodeToSee, isHdEnabled, episodeId, idSerial, translate, nameFilm)
            }
        }
    }
}
