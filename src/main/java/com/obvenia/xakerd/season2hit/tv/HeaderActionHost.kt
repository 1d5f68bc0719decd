package com.obvenia.xakerd.season2hit.tv

import android.view.View

/**
 * Optional for header fragments; TvBrowseFragment wires only the two click listeners.
 */
interface HeaderActionHost {
    fun setOnSearchClickListener(listener: View.OnClickListener)
    fun setOnMenuClickListener(listener: View.OnClickListener)
    fun setSearchVisible(visible: Boolean)
}
