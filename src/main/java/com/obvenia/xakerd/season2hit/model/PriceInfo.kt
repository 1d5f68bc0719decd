/*
 * Holds Float prices and info text per payment service; every field is fixed except oldData.
 */
package com.obvenia.xakerd.season2hit.model

/**
 * Equality and copy() come from the data class, so they include the mutable oldData flag.
 */
data class PriceInfo(
    val qiwiRub: Float,
    val qiwiUsd: Float,
    val yoomoneyRub: Float,
    val paypalUsd: Float,
    val payeerUsd: Float,
    val kaspiTg: Float,
    val qiwiInfo: String,
    val yoomoneyInfo: String,
    val paypalInfo: String,
    val payeerInfo: String,
    val kaspiInfo: String,
    var oldData: Boolean
)
