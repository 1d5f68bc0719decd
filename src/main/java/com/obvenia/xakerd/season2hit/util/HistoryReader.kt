package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.History
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object HistoryReader:(Cursor)->History {
	/**
	 * Returns one History built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): History {
		return cursor.parseSingle(classParser<History>())
	}
}
