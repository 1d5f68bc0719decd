/*
 * Maps each cursor row to a MarkMovie with Anko's classParser, so columns must fit the
 * constructor; no rows gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.MarkMovie
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object MarkMovieQuery : Function1<Cursor, List<MarkMovie>> {
    override fun invoke(cursor: Cursor): List<MarkMovie> {
        return cursor.parseList(classParser<MarkMovie>())
    }
}
