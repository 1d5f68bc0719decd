/*
 * Sets a shared boolean holder to true when the cursor it is invoked with has zero rows, otherwise
 * false.
 */
package com.obvenia.xakerd.season2hit.util

import android.database.Cursor
import kotlin.jvm.internal.Ref

internal class CursorEmptyCheck(private val isEmpty: Ref.BooleanRef):(Cursor)->Unit {
	override fun invoke(cursor: Cursor) {
		setEmptyFlag(cursor)
	}

	private fun setEmptyFlag(cursor: Cursor) {
        isEmpty.element = cursor.count == 0
    }
}
