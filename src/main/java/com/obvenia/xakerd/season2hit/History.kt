/*
 * One history record for a serial, with constants that give its table and column names so that
 * query code uses a single spelling of each.
 */
package com.obvenia.xakerd.season2hit

data class History (
        val _id: Int,
        val idSerial: Int,
        val name: String,
        val translate: String,
        val url: String,
        val message: String
) {
        companion object {
                const val TABLE_NAME = "History"
                /**
                 * COLUMN_ID points at the idSerial column, not at _id.
                 */
                const val COLUMN_ID = "idSerial"
                const val COLUMN_NAME = "name"
                const val COLUMN_TRANSLATE = "translate"
                const val COLUMN_URL = "url"
                const val COLUMN_MESSAGE = "message"
        }
}
