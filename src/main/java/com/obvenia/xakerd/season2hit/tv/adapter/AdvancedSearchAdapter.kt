/*
 * Fills a leanback ArrayObjectAdapter with the advanced-search controls: a search button first,
 * then five category pickers and two check buttons whose values are read back from the
 * "AdvancedSearch" preferences. reload builds the list and announces every position as changed.
 * loadMore adds nothing and only repeats that notification on the UI thread, so the views rebind
 * to each item's current state.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter

import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.tv.data.SearchButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryType
import com.obvenia.xakerd.season2hit.tv.data.CheckButton
import com.obvenia.xakerd.season2hit.tv.data.VideoQuality

import org.jetbrains.anko.runOnUiThread

class AdvancedSearchAdapter(ctx: Context, adapter: ArrayObjectAdapter) : BaseListAdapter(ctx, adapter, false) {

    override fun reload() {
        adapter.add(SearchButton())

        context.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE).apply {
            // Missing keys fall back to 0 for sort and region and to -1 for translate, country and
            // genre. The two booleans default to false.
            val sorting = getInt("extra_sort", 0)
            val translate = getInt("extra_translate", -1)
            val country = getInt("extra_country", -1)
            val genre = getInt("extra_genre", -1)
            val region = getInt("extra_region", 0)
            val hd = getBoolean("extra_hd", false)
            val subtitle = getBoolean("extra_sub", false)

            // The order of the adds sets the display order: index 0 is the search button, 1 to 5
            // are the categories and 6 to 7 are the checks.
            adapter.add(CategoryButton(context.getString(R.string.text_genre), genre, CategoryType.GENRE))
            adapter.add(CategoryButton(context.getString(R.string.text_translate), translate, CategoryType.TRANSLATE))
            adapter.add(CategoryButton(context.getString(R.string.text_country), country, CategoryType.COUNTRY))
            adapter.add(CategoryButton(context.getString(R.string.text_sort), sorting, CategoryType.SORT))
            adapter.add(CategoryButton(context.getString(R.string.text_category), region, CategoryType.CATEGORY))
            adapter.add(CheckButton(context.getString(R.string.text_hd), hd, VideoQuality.HD))
            adapter.add(CheckButton(context.getString(R.string.text_with_subtitle), subtitle, VideoQuality.SUB))
            // The range starts at 0 and spans size(), so it covers every item.
            adapter.notifyArrayItemRangeChanged(0, adapter.size())
        }
    }

    override fun loadMore() {
        // Anko's runOnUiThread posts the notify to the main thread, so loadMore can be called from
        // a background thread.
        context.runOnUiThread {
            adapter.notifyArrayItemRangeChanged(0, adapter.size())
        }
    }
}
