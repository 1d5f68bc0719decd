package com.obvenia.xakerd.season2hit.tv

import androidx.leanback.widget.PageRow

/**
 * Keeps the menu section next to the header passed to PageRow.
 */
class TypedIconHeaderItem(item: NavHeaderItem, val type: MainMenuSection) : PageRow(item)
