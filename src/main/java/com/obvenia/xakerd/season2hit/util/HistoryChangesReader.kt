package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryChanges
import org.jetbrains.anko.db.classParser
import org.jetbrains.anko.db.parseList

internal object HistoryChangesReader:(Cursor) -> List<HistoryChanges> {
	override fun invoke(cursor: Cursor): List<HistoryChanges> {
		// Unlike the other readers, this uses parseList and returns a list.
		return cursor.parseList(classParser<HistoryChanges>())
	}
}
