package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.HistoryMovie
import k.b.a.k.d_2
import k.b.a.k.m

internal object HistoryMovieReader: (Cursor)->HistoryMovie {
	/**
	 * Returns one HistoryMovie built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): HistoryMovie {
		return m.c(p1, d_2.c(HistoryMovie::class.java))
	}
}
