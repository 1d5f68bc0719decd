/*
 * One mark record for a serial with a name and a translation, where lastDuration, number and
 * endBool are nullable so that a row may lack them; constants give its table and column names.
 */
package com.obvenia.xakerd.season2hit

data class Mark (
        val _id: Int,
        val idSerial: Int,
        val name: String,
        val translate: String,
        val lastDuration: Long?,
        val number: Int?,
        val endBool: Int?
) {
        companion object {
                const val TABLE_NAME = "Mark"
                const val COLUMN_ID = "idSerial"
                const val COLUMN_NAME = "name"
                const val COLUMN_TRANSLATE = "translate"
                const val COLUMN_LAST_DURATION = "lastDuration"
                const val COLUMN_NUMBER = "number"
                const val COLUMN_END = "endBool"
        }
}
