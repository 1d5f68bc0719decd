package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryMovie
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object HistoryMovieReader: (Cursor)->HistoryMovie {
	/**
	 * Returns one HistoryMovie built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): HistoryMovie {
		return cursor.parseSingle(classParser<HistoryMovie>())
	}
}
