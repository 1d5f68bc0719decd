package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.FavoriteMovie
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object FavoriteMovieReader: (Cursor)->FavoriteMovie {
	/**
	 * Returns one FavoriteMovie built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): FavoriteMovie {
		return cursor.parseSingle(classParser<FavoriteMovie>())
	}
}
