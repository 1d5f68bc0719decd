package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.Favorite
import k.b.a.k.d_2
import k.b.a.k.m

internal object FavoriteReader: (Cursor)->Favorite {
	/**
	 * Returns one Favorite built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): Favorite {
		return m.c(p1, d_2.c(Favorite::class.java))
	}
}
