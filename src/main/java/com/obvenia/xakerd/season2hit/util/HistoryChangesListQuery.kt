/*
 * Turns every row of a cursor into a HistoryChanges through Anko's reflective class parser; an
 * empty cursor gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryChanges
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object HistoryChangesListQuery : Function1<Cursor, List<HistoryChanges>> {
    override fun invoke(cursor: Cursor): List<HistoryChanges> {
        return cursor.parseList(classParser<HistoryChanges>())
    }
}
