/*
 * Row of the FavoriteMovie table with movieId and translateId. COLUMN_ID maps to movieId, and
 * originalName is stored in the original_name column.
 */
package com.obvenia.xakerd.season2hit

data class FavoriteMovie(
    val _id: Int,
    val movieId: Int,
    val translateId: Int,
    val data: String,
    val name: String,
    val originalName: String
) {
    companion object{
        const val TABLE_NAME = "FavoriteMovie"
        const val COLUMN_ID = "movieId"
        const val COLUMN_TRANSLATE = "translateId"
        const val COLUMN_DATA = "data"
        const val COLUMN_NAME = "name"
        const val COLUMN_ORIGINAL_NAME = "original_name"
    }
}
