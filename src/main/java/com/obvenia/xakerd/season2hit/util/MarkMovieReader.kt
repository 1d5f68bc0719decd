package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.MarkMovie
import k.b.a.k.d_2
import k.b.a.k.m

internal object MarkMovieReader:(Cursor) -> MarkMovie {
	/**
	 * Returns one MarkMovie built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): MarkMovie {
		return m.c(p1, d_2.c(MarkMovie::class.java))
	}
}
