/*
 * A value record of _id, idSerial, name and url; data-class equality compares all four.
 */
package com.obvenia.xakerd.season2hit

data class SeeLater(
    val _id: Int,
    val idSerial: Int,
    val name: String,
    val url: String
)
