/*
 * Holds one MarkOldV1 record for a serial: name and translate are always set, while lastDuration,
 * number and endBool may be null.
 */
package com.obvenia.xakerd.season2hit

data class MarkOldV1(val _id: Int,
                     val idSerial: Int,
                     val name: String,
                     val translate: String,
                     val lastDuration: Long?,
                     val number: Int?,
                     val endBool: Int?)
