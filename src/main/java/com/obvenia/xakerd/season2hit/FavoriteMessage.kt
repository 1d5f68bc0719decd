/*
 * Row of the FavoriteMessage table. COLUMN_ID maps to idSerial, and each row holds message and
 * oldMessage text.
 */
package com.obvenia.xakerd.season2hit

data class FavoriteMessage(
    val _id: Int,
    val idSerial: Int,
    val message: String,
    val oldMessage: String
) {
    companion object{
        const val TABLE_NAME = "FavoriteMessage"
        const val COLUMN_ID = "idSerial"
        const val COLUMN_MESSAGE = "message"
        const val COLUMN_OLD_MESSAGE = "oldMessage"
    }
}
