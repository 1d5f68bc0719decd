/*
 * Holds one answer string for a numbered question part.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

data class AnswerForQuestion(
    val part: Int,
    var answer: String = "",
)
