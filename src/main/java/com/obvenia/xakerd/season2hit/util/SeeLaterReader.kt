package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.SeeLater
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseSingle

internal object SeeLaterReader:(Cursor) -> SeeLater {
	/**
	 * Returns one SeeLater built from the cursor through parseSingle.
	 */
	override fun invoke(cursor: Cursor): SeeLater {
		return cursor.parseSingle(classParser<SeeLater>())
	}
}
