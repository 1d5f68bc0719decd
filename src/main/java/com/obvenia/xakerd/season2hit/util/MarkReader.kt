package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Mark
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object MarkReader:(Cursor) -> Mark {
	/**
	 * Returns one Mark built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): Mark {
		return cursor.parseSingle(classParser<Mark>())
	}
}
