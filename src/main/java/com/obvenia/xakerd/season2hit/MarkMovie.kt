/*
 * One mark record for a movie and translation id, with a nullable lastDuration and a quality
 * string; constants give its table and column names.
 */
package com.obvenia.xakerd.season2hit

data class MarkMovie (
        val _id: Int,
        val idMovie: Int,
        val translateId: Int,
        val lastDuration: Long?,
        val quality: String
)
{
        companion object {
                const val TABLE_NAME = "MarkMovie"
                const val COLUMN_ID = "idMovie"
                const val COLUMN_TRANSLATE_ID = "translateId"
                const val COLUMN_LAST_DURATION = "lastDuration"
                const val COLUMN_QUALITY = "qualty"
        }
}
