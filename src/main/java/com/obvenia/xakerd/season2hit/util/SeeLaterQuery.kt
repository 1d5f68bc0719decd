/*
 * Maps each cursor row to a SeeLater with Anko's classParser, so columns must fit the constructor;
 * no rows gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.SeeLater
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object SeeLaterQuery : Function1<Cursor, List<SeeLater>> {
    override fun invoke(cursor: Cursor): List<SeeLater> {
        return cursor.parseList(classParser<SeeLater>())
    }
}
