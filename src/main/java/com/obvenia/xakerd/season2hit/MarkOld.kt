/*
 * A mark record like Mark, but without number, endBool or any name constants.
 */
package com.obvenia.xakerd.season2hit

data class MarkOld (
        val _id: Int,
        val idSerial: Int,
        val name: String,
        val translate: String,
        val lastDuration: Long?
)
