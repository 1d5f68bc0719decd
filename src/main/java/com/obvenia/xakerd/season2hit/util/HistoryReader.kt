package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.History
import k.b.a.k.d_2
import k.b.a.k.m

internal object HistoryReader:(Cursor)->History {
	/**
	 * Returns one History built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): History {
		return m.c(p1, d_2.c(History::class.java))
	}
}
