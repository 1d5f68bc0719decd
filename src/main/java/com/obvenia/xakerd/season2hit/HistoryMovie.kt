/*
 * One movie history record that holds movie and translation ids, a data string and two names, with
 * constants that give its table and column names.
 */
package com.obvenia.xakerd.season2hit

data class HistoryMovie(
        val _id: Int,
        val movieId: Int,
        val translateId: Int,
        val data: String,
        val name: String,
        val originalName: String
){
        companion object {
                const val TABLE_NAME = "HistoryMovie"
                const val COLUMN_ID = "movieId"
                const val COLUMN_TRANSLATE = "translateId"
                const val COLUMN_DATA = "data"
                const val COLUMN_NAME = "name"
                /**
                 * The column is named original_name, which differs from the property name
                 * originalName.
                 */
                const val COLUMN_ORIGINAL_NAME = "original_name"
        }
}
