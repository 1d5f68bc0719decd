/*
 * Maps each cursor row to a Favorite with Anko's classParser, so columns must fit the constructor;
 * no rows gives an empty list.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Favorite
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object FavoritesListQuery : Function1<Cursor, List<Favorite>> {
    override fun invoke(cursor: Cursor): List<Favorite> {
        return cursor.parseList(classParser<Favorite>())
    }
}
