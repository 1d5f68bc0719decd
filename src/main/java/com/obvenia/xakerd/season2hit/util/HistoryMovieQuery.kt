/*
 * Turns every row of a cursor into a HistoryMovie through Anko's reflective class parser; an empty
 * cursor gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryMovie
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object HistoryMovieQuery : Function1<Cursor, List<HistoryMovie>> {
    override fun invoke(cursor: Cursor): List<HistoryMovie> {
        return cursor.parseList(classParser<HistoryMovie>())
    }
}
