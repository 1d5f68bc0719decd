/*
 * Base for Leanback list sources that fill an ArrayObjectAdapter; subclasses implement reload and
 * loadMore, and may hide the header row.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter

abstract class BaseListAdapter(val context: Context,
                               val adapter: ArrayObjectAdapter,
                               isHideHeader: Boolean) {

    private val hideHeader = isHideHeader

    val isHeaderHidden: Boolean
        get() = hideHeader

    abstract fun reload()

    abstract fun loadMore()

}
