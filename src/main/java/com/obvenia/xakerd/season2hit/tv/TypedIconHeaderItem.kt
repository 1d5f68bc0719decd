package com.obvenia.xakerd.season2hit.tv

import androidx.leanback.widget.i0

/**
 * Keeps the menu section next to the header passed to i0.
 */
class TypedIconHeaderItem(item: NavHeaderItem, val type: MainMenuSection) : i0(item)
