package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import kotlin.jvm.internal.Ref

internal class CursorEmptyCheck(private val flag: Ref.BooleanRef):(Cursor)->Unit {
	override fun invoke(p1: Cursor) {
		setEmptyFlag(p1)
	}

	private fun setEmptyFlag(cursor: Cursor) {
        // Overwrites any earlier value, so the flag reflects only the most recent cursor.
        flag.element = cursor.count == 0
    }
}
