/*
 * Turns each row of a query cursor into a HistoryChanges, so select queries can pass this object
 * straight to exec.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryChanges
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

/**
 * Used to convert the cursor to a [List<HistoryChanges>]
 */
internal object HistoryChangesQuery : (Cursor) -> List<HistoryChanges> {
    override fun invoke(cursor: Cursor): List<HistoryChanges> {
        // Reads every row of the cursor, and an empty cursor gives an empty list.
        return cursor.parseList(classParser<HistoryChanges>())
    }
}
