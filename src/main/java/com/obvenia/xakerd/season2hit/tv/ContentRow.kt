/*
 * Leanback list row with a header and an item adapter, plus a private integer type that defaults
 * to 1.
 */
package com.obvenia.xakerd.season2hit.tv

import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ObjectAdapter

class ContentRow(
    header: HeaderItem,
    adapter: ObjectAdapter,
    private val type: Int = 1
) : ListRow(header, adapter)
