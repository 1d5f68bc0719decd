/*
 * Adds a favorite-toggle action on top of an ArrayAdapter of FilmInfo, and the factory picks the
 * concrete adapter subclass. toggleFavorite reads the item's star state on the calling thread,
 * then does its work in doAsync and posts the result back with runOnUiThread. Removing calls
 * removeFavorite. Adding first downloads the film page and parses it with Jsoup to get a title for
 * addFavorite. Progress display and change notifications go through the host context only when it
 * implements ListCallbacks.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Toast
import com.obvenia.xakerd.season2hit.ListCallbacks
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.addFavorite
import com.obvenia.xakerd.season2hit.util.removeFavorite
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jsoup.Jsoup

open class FilmListAdapter(
    private val hostContext: Context,
    resource: Int,
    private val films: ArrayList<FilmInfo>,
) : ArrayAdapter<FilmInfo>(hostContext, resource, films) {

    /**
     * position indexes films both here and again inside the background block, so the list must not
     * change until the task finishes.
     */
    fun toggleFavorite(position: Int) {

        // get star state
        val isAddedToFavorites = films[position].isStar

        // update UI
        if (hostContext is ListCallbacks) hostContext.showProgress()

        hostContext.doAsync {
            // A starred item is removed without any network call, and the remove toast shows even
            // when the host is not a ListCallbacks.
            if (isAddedToFavorites) {
                removeFavorite(hostContext, films[position].idSerial)
                hostContext.runOnUiThread {
                    Toast.makeText(
                        hostContext,
                        "Удалено из Избранного",
                        Toast.LENGTH_SHORT
                    ).show()

                    if (hostContext is ListCallbacks) {
                        hostContext.hideProgress()
                        hostContext.onFavoriteChanged(
                            films[position].idSerial,
                            false,
                        )
                    }
                }
            } else {
                // Fetches the film page from the URL built from its data path, on the background
                // thread.
                val response = khttp
                    .get(AppHelper.buildUrl(path = films[position].data))
                if (response.statusCode == 200) {
                    val document = Jsoup.parse(response.text)
                    // A page whose title holds the "not found" text is treated as a removed film:
                    // nothing is added, and only the progress is hidden.
                    val removed = document.title().contains("Упс… 404… нету")
                    if (removed == false) {
                        var title = document.title()
                        // Cuts the title from index 7 up to the "watch online free" marker, or to
                        // the end if the marker is missing. For example, "ABCDEFGName смотреть
                        // онлайн бесплатно!" becomes "Name ", and then trim gives "Name".
                        title = title.substring(
                            7,
                            title.indexOf("смотреть онлайн бесплатно!").let { if (it < 0) title.length else it }
                        )
                        title = title.trim()
                        addFavorite(
                            hostContext,
                            films[position].idSerial,
                            title,
                            films[position].data
                        )
                    }
                    hostContext.runOnUiThread {
                        if (hostContext is ListCallbacks) {
                            hostContext.hideProgress()
                            if (removed == false) {
                                hostContext.onFavoriteChanged(
                                    films[position].idSerial,
                                    true
                                )
                                Toast.makeText(
                                    hostContext,
                                    "Добавлено в Избранное",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                } else
                    hostContext.runOnUiThread {
                        if (hostContext is ListCallbacks) {
                            hostContext.hideProgress()
                            Toast.makeText(
                                hostContext,
                                "Ссылка устарела",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
            }
        }
    }

    companion object Factory {
        /**
         * AppSettings.listSerials set to 0 picks FilmGridAdapter with film_list_item. Any other
         * value picks ListFilmMobileAdapter with film_list_mobile_item, and extended is passed on
         * as hideDescription.
         */
        fun create(
            ctx: Context,
            filmData: ArrayList<FilmInfo>,
            showFavorite: Boolean,
            extended: Boolean = false,
        ): FilmListAdapter = if (AppSettings.listSerials == 0)
            FilmGridAdapter(
                ctx,
                filmData,
                R.layout.film_list_item,
                showFavorite
            )
        else
            ListFilmMobileAdapter(
                ctx,
                filmData,
                R.layout.film_list_mobile_item,
                showFavorite,
                hideDescription = extended
            )
    }
}
