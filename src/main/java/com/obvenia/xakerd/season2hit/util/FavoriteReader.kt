package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Favorite
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object FavoriteReader: (Cursor)->Favorite {
	/**
	 * Returns one Favorite built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): Favorite {
		return cursor.parseSingle(classParser<Favorite>())
	}
}
