package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import com.obvenia.xakerd.season2hit.FavoriteMovie
import k.b.a.k.d_2
import k.b.a.k.m

internal object FavoriteMovieReader: (Cursor)->FavoriteMovie {
	/**
	 * Returns one FavoriteMovie built from the cursor through m.c.
	 */
	override fun invoke(p1: Cursor): FavoriteMovie {
		return m.c(p1, d_2.c(FavoriteMovie::class.java))
	}
}
