/*
 * Turns every row of a cursor into a FavoriteMovie through Anko's reflective class parser; an
 * empty cursor gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.FavoriteMovie
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object FavoriteMovieQuery : Function1<Cursor, List<FavoriteMovie>> {
    override fun invoke(cursor: Cursor): List<FavoriteMovie> {
        return cursor.parseList(classParser<FavoriteMovie>())
    }
}
