/*
 * Holds one bookmark row tied to a season and a serial, with action, text, an optional exclude
 * string and a color, plus companion constants naming its table and columns.
 */
package com.obvenia.xakerd.season2hit

data class Bookmark (
        val _id: Int,
        val idSeason: Int,
        val idSerial: Int,
        val action: Int,
        val text: String,
        val exclude: String?,
        val color: Int
) {

    companion object {
        const val TABLE_NAME = "Bookmark"

        const val COLUMN_ID_SEASON="idSeason"
        const val COLUMN_ID_SERIAL="idSerial"
        const val COLUMN_TEXT="text"
        const val COLUMN_ACTION="action"
        const val COLUMN_EXCLUDE ="exclude"
        const val COLUMN_COLOR="color"
    }
}
