/*
 * One offline video record for a serial, holding its url, its name and a non-null lastDuration;
 * constants give its table and column names.
 */
package com.obvenia.xakerd.season2hit

data class OfflineVideo (
        val _id: Int,
        val idSerial: Int,
        val url: String,
        val name: String,
        val lastDuration: Long
) {
        companion object {
                const val TABLE_NAME = "OfflineVideo"
                const val COLUMN_ID = "idSerial"
                const val COLUMN_URL = "url"
                const val COLUMN_NAME = "name"
                const val COLUMN_LAST_DURATION = "lastDuration"
        }
}
