package com.obvenia.xakerd.season2hit

/**
 * The phone main screen as the search and movie fragments drive it.
 */
interface MainActivityController {
    fun runWhenReady(action: () -> Unit)

    fun showFilterResults(names: ArrayList<String>, values: ArrayList<String>)

    fun showMovieResults(genreId: Int, sort: String)

    fun onSearchModeChanged(isMovieMode: Boolean)
}
