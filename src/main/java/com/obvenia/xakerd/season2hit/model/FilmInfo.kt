/*
 * One film; idSerial defaults to the second hyphen-separated part of data, so "a-12-b" gives "12"
 * and data without a hyphen throws.
 */
package com.obvenia.xakerd.season2hit.model

data class FilmInfo(
    val title: String,
    val data: String,
    val image: String,
    var isStar: Boolean = false,
    val idSerial: String = data.split("-")[1],
    val isNew: Boolean = false,
    var description: String = "",
    val countEpisodes: Int = 0
)
