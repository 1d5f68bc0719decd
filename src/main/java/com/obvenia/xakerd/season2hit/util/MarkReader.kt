package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Mark
import k.b.a.k.d_2
import k.b.a.k.m

internal object MarkReader:(Cursor) -> Mark {
	/**
	 * Returns one Mark built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): Mark {
		return m.c(p1, d_2.c(Mark::class.java))
	}
}
