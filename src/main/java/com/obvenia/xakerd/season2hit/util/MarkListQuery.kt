/*
 * Maps each cursor row to a Mark with Anko's classParser, columns matching its constructor; no
 * rows gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Mark
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object MarkListQuery : Function1<Cursor, List<Mark>> {
    override fun invoke(cursor: Cursor): List<Mark> {
        return cursor.parseList(classParser<Mark>())
    }
}
