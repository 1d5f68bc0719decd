package com.obvenia.xakerd.season2hit.controller

import android.util.Log
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.VideoParser
import org.jsoup.Jsoup

/**
 * Loads a series page into [seasonInfo] and [SeasonState], and the episode playlist of one of its
 * translations. [statusCode] is the page's HTTP status, or 502 when the site can't be reached.
 */
class SeasonController(val seasonInfo: SeasonInfo) {

    var statusCode = 0
        private set

    /**
     * The page of seasonInfo.urlSerial, then the playlist of the page's default translation.
     */
    fun load() {
        loadPlayerInfo(seasonInfo.urlSerial.isEmpty())
        if (statusCode == 200) loadPlaylist(SeasonState.customTranslateName)
    }

    /**
     * Only the page: by its id (serialinfo/<id>/) when byId, else by seasonInfo.urlSerial.
     */
    fun loadPlayerInfo(byId: Boolean) {
        SeasonState.setLoaded(false)
        val path = if (byId) "serialinfo/${seasonInfo.idSerial}/" else seasonInfo.urlSerial
        val response = try {
            khttp.get(AppHelper.buildUrl(path = path))
        } catch (e: Exception) {
            Log.e("SeasonController->", "load $path: $e")
            statusCode = 502
            return
        }
        statusCode = response.statusCode
        if (statusCode != 200) return

        val doc = Jsoup.parse(response.text)
        val info = doc.selectFirst("div.pgs-sinfo") ?: run {
            statusCode = 404
            return
        }
        seasonInfo.idSerial = info.attr("data-id-serial")
        seasonInfo.idFilm = info.attr("data-id-film")
        seasonInfo.secureMark = info.attr("data-secure")
        seasonInfo.currTime = info.attr("data-time")
        seasonInfo.additionalInfo = info.selectFirst("div.pgs-sinfo-descr p")?.html() ?: ""
        seasonInfo.nameFilm = info.selectFirst("h1.pgs-sinfo-title")?.text() ?: seasonInfo.nameFilm
        seasonInfo.serialDescription = info.selectFirst("div.pgs-sinfo-info")?.text() ?: ""
        seasonInfo.actors = info.select("div.pgs-sinfo-actors a").map { it.text() }.toTypedArray()
        seasonInfo.tags = info.select("div.pgs-sinfo-tags a").map { it.text() }.toTypedArray()
        seasonInfo.dayForNext = info.selectFirst("div.pgs-sinfo-next")?.text() ?: ""
        seasonInfo.dayInfo = info.selectFirst("div.pgs-sinfo-day")?.text() ?: ""

        SeasonState.seasonUrls.clear()
        SeasonState.indexSeason = 0
        doc.select("ul.pgs-seaslist li").forEachIndexed { i, li ->
            SeasonState.seasonUrls.add(li.selectFirst("a[href]")?.attr("href")?.removePrefix("/") ?: "")
            if (li.hasClass("act")) SeasonState.indexSeason = i
        }
        if (seasonInfo.urlSerial.isEmpty() && SeasonState.seasonUrls.isNotEmpty()) {
            seasonInfo.urlSerial = SeasonState.seasonUrl
        }

        // The names are shown; the playlist path takes the name, or "" for the standard one.
        SeasonState.translateNames.clear()
        var indexDefault = 0
        doc.select("ul.pgs-trans li").forEachIndexed { i, li ->
            SeasonState.translateNames.add(li.text())
            if (li.attr("data-default") == "1") indexDefault = i
        }
        SeasonState.setIndexTranslate(indexDefault)
        SeasonState.setLoaded(true)
    }

    /**
     * The playlist of the translation chosen in SeasonState when selected, else of
     * seasonInfo.translate. The status becomes 200, or 502 when the playlist can't be fetched.
     */
    fun reloadPlaylist(selected: Boolean) {
        if (!selected) {
            // The chosen name follows seasonInfo.translate, so what is written with the episodes
            // names the translation that is loaded.
            val i = SeasonState.translateNames.indexOfFirst {
                (if (it.contains("Стандартный")) "" else it) == seasonInfo.translate
            }
            if (i != -1) SeasonState.setIndexTranslate(i)
        }
        loadPlaylist(if (selected) SeasonState.customTranslateName else seasonInfo.translate)
    }

    private fun loadPlaylist(translate: String) {
        statusCode = try {
            VideoParser.loadPlaylist(1, seasonInfo.secureMark, translate, seasonInfo.idSerial, seasonInfo.currTime)
            200
        } catch (e: Exception) {
            Log.e("SeasonController->", "playlist $translate: $e")
            502
        }
    }
}
