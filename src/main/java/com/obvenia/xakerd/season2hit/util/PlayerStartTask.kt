package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.controller.SeasonController
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Restores the last player session: when the player was visited before,
 * the saved episode is reopened, otherwise a warning dialog is shown.
 */
internal class PlayerStartTask(
    private val context: Context,
    private val dialog: LoadingDialog
) {
    fun restoreSession(asyncContext: AnkoAsyncContext<AppHelper>) {

        // Load current session info (SharedPreferences)
        val sessionInfo = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // "visited_player" defaults to false, so with no saved session the warning dialog is shown
        // instead of a launch with empty ids.
        val isSessionOpened = sessionInfo.getBoolean("visited_player", false)

        if (isSessionOpened) {
            val serialId = sessionInfo.getString("id_serial", "")!!
            val translate = sessionInfo.getString("translate", "")!!
            val episodeToLaunch = sessionInfo.getInt("current_video", 0)
            val qualityToLaunch = sessionInfo.getInt("quality", 0)
            val episodeId = sessionInfo.getLong("id_video", 0L)
            val filmName = sessionInfo.getString("name_film", "")

            // A translate containing "Стандартный" is sent to SeasonController as empty, but
            // the player still gets the raw saved value.
            val seriesTranslate = if (translate.contains("Стандартный")) "" else translate
            val seasonInfo = SeasonInfo(idSerial = serialId, translate = seriesTranslate)
            val seasonController = SeasonController(seasonInfo)

            // Loading stays on the async context. Only the player launch is posted to the UI thread.
            seasonController.loadPlayerInfo(true)
            seasonController.reloadPlaylist(false)

            AppHelper.openPlayer(context, dialog, episodeToLaunch, qualityToLaunch, episodeId, serialId, translate, filmName)
        } else {
            // Without a film name openPlayer shows the auto-play warning instead.
            AppHelper.openPlayer(context, dialog, 0, 0, 0L, "", "", null)
        }
    }

}
