package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.MarkMovie
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object MarkMovieReader:(Cursor) -> MarkMovie {
	/**
	 * Returns one MarkMovie built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): MarkMovie {
		return cursor.parseSingle(classParser<MarkMovie>())
	}
}
