/*
 * Maps each cursor row to a History with Anko's classParser, so columns must fit the constructor;
 * no rows gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.History
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object HistoryQuery : Function1<Cursor, List<History>> {
    override fun invoke(cursor: Cursor): List<History> {
        return cursor.parseList(classParser<History>())
    }
}
