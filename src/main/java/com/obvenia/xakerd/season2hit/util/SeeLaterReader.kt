package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.SeeLater
import k.b.a.k.d_2
import k.b.a.k.m

internal object SeeLaterReader:(Cursor) -> SeeLater {
	/**
	 * Returns one SeeLater built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): SeeLater {
		return m.c(p1, d_2.c(SeeLater::class.java))
	}
}
