package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryChanges
import k.b.a.k.d_2
import k.b.a.k.m

internal object HistoryChangesReader:(Cursor) -> List<HistoryChanges> {
	override fun invoke(p1: Cursor): List<HistoryChanges> {
		// Unlike the other readers, this uses m.b and returns a list.
		return m.b(p1, d_2.c(HistoryChanges::class.java))
	}
}
