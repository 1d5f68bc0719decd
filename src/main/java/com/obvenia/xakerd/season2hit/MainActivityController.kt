package com.obvenia.xakerd.season2hit

/**
 * The phone main screen as the search and movie fragments drive it.
 */
interface MainActivityController {
    fun runWhenReady(action: () -> Unit)

    fun setItems(names: ArrayList<String>, values: ArrayList<String>)

    fun showMessage(genreId: Int, sort: String)

    fun setLoading(isMovieMode: Boolean)
}
