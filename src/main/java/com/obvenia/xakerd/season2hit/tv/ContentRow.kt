package com.obvenia.xakerd.season2hit.tv

import androidx.leanback.widget.c0
import androidx.leanback.widget.p
import androidx.leanback.widget.y

/**
 * The type argument defaults to 1. It is kept private and not read here.
 */
class ContentRow(
    header: p,
    adapter: c0,
    private val type: Int = 1
) : y(header, adapter)
