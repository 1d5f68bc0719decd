/*
 * One change record that names another table and a row id in it, along with an action code, a hash
 * and a sync value; the constants give its table and column names.
 */
package com.obvenia.xakerd.season2hit

data class HistoryChanges (
        val _id: Int,
        val tableName: String,
        val tableId: Int,
        val action: Int,
        val hash: String,
        val sync: Int
) {
        companion object {
                const val TABLE_NAME = "HistoryChanges"
                const val COLUMN_TABLE_NAME = "tableName"
                const val COLUMN_TABLE_ID = "tableId"
                const val COLUMN_ACTION = "action"
                const val COLUMN_HASH = "hash"
                const val COLUMN_SYNC = "sync"
        }
}
