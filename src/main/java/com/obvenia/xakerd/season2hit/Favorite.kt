/*
 * Row of the Favorite table for a saved serial. COLUMN_ID names the idSerial column, not _id, and
 * translate may be null.
 */
package com.obvenia.xakerd.season2hit

data class Favorite(
    val _id: Int,
    val idSerial: Int,
    val name: String,
    val translate: String?,
    val url: String,
    val number: Int
) {
    companion object{
        const val TABLE_NAME = "Favorite"
        const val COLUMN_ID = "idSerial"
        const val COLUMN_NAME = "name"
        const val COLUMN_TRANSLATE = "translate"
        const val COLUMN_URL = "url"
        const val COLUMN_NUMBER = "number"
    }
}
