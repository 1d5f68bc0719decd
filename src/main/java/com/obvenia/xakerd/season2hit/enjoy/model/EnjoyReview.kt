/*
 * A review text with its answer, status and date.
 */
package com.obvenia.xakerd.season2hit.enjoy.model

data class EnjoyReview(var review: String, val answer: String, val status: String, val date: String)
