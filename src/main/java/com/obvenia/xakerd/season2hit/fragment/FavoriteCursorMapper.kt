/*
 * Turns a database cursor into a list of Favorite objects by parsing each row with Anko's class
 * parser.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Favorite
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object FavoriteCursorMapper : (Cursor) -> List<Favorite> {
    override fun invoke(cursor: Cursor) = cursor.parseList(classParser<Favorite>())
}
