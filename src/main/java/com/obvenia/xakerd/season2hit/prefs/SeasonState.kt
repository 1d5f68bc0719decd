/*
 * Holds the state of the currently opened series or movie for the whole process: season URLs,
 * translation names, episode and quality lists, and the indexes that pick from them. The derived
 * getters read seasonUrls at indexSeason and translateNames at indexTranslate. The lists must
 * therefore be filled, and the indexes set in range, before those getters are read.
 */
package com.obvenia.xakerd.season2hit.prefs

object SeasonState {
    @JvmField
    var isMovieSelected = false

    @JvmField
    var indexSeason = 0
    private var loaded = false
    private var indexTranslate = 0
    private var seasonLabelPrefix = ""

    @JvmField
    var movieTranslateId = -1

    @JvmField
    var movieId = -1

    @JvmField
    val movieQualities: ArrayList<String> = arrayListOf()

    @JvmField
    val qualityUrls: ArrayList<String> = arrayListOf()

    @JvmField
    var selectedTitle = ""

    @JvmField
    val sdUrls: ArrayList<String> = arrayListOf()

    @JvmField
    val hdUrls: ArrayList<String> = arrayListOf()

    val subtitleUrls: ArrayList<String> = arrayListOf()

    val episodeTitles: ArrayList<String> = arrayListOf()

    @JvmField
    val episodeLabels: ArrayList<String> = arrayListOf()

    val translateNames: ArrayList<String> = arrayListOf()

    val seasonUrls: ArrayList<String> = arrayListOf()

    /**
     * Splits the current season URL on "-" and takes the second piece, so "show-123-x" gives
     * "123"; a URL without "-" throws.
     */
    val seasonId: String
        get() = seasonUrls[indexSeason].split("-")[1]

    /**
     * An empty list yields the fixed default name instead of indexing.
     */
    val translateName: String
        get() = if (translateNames.size > 0) {
            translateNames[indexTranslate]
        } else {
            "Стандартный"
        }

    /**
     * Returns "" when the list is empty or the selected name contains the default name, so only a
     * non-default translation comes back.
     */
    val customTranslateName: String
        get() = if (translateNames.size > 0 && !translateNames[indexTranslate].contains("Стандартный")) {
            translateNames[indexTranslate]
        } else {
            ""
        }

    val seasonUrl: String
        get() = seasonUrls[indexSeason]

    fun isLoaded(): Boolean {
        return loaded
    }

    fun setLoaded(loaded: Boolean) {
        SeasonState.loaded = loaded
    }

    fun setIndexTranslate(indexTranslate: Int) {
        SeasonState.indexTranslate = indexTranslate
    }

    fun getSeasonLabelPrefix(): String {
        return seasonLabelPrefix
    }

    fun setSeasonLabelPrefix(prefix: String) {
        seasonLabelPrefix = prefix
    }

    /**
     * Joins the prefix, a space, the one-based season number and the suffix. For example, index 0
     * gives the prefix followed by " 1 " and the suffix, and an empty prefix leaves a leading
     * space.
     */
    @JvmStatic
    fun getSeasonLabel(seasonIndex: Int = indexSeason): String {
        return seasonLabelPrefix + " " + (seasonIndex + 1) + " Сезон"
    }

    /**
     * There is no bounds check, so index must be below movieQualities.size.
     */
    @JvmStatic
    fun getMovieQuality(index: Int): String {
        return movieQualities[index]
    }

    // The opened series is in the favorites (set by the series page).
    var isFavorite = false
}
