/*
 * Builds the movie counterpart of the advanced-search list. reload puts a movie search button
 * first, then genre and sort pickers whose values come from the same "AdvancedSearch" preferences
 * file under movie-specific keys, and it notifies the whole range. loadMore only repeats that
 * notification on the UI thread.
 */
package com.obvenia.xakerd.season2hit.tv.adapter

import android.content.Context
import androidx.leanback.widget.ArrayObjectAdapter

import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.tv.data.CategoryMovieButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryMovieType
import com.obvenia.xakerd.season2hit.tv.data.SearchMovieButton

import org.jetbrains.anko.runOnUiThread

class MovieSearchAdapter(ctx: Context, adapter: ArrayObjectAdapter) : BaseListAdapter(ctx, adapter, false) {
    override fun reload() {
        adapter.add(SearchMovieButton())

        context.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE).apply {
            // Both values default to 0 when unset, unlike the -1 defaults that
            // AdvancedSearchAdapter uses for some of its keys.
            val sorting = getInt("extra_movie_sort", 0)
            val genre = getInt("extra_movie_genre", 0)

            adapter.add(CategoryMovieButton(context.getString(R.string.text_genre), genre, CategoryMovieType.GENRE))
            adapter.add(CategoryMovieButton(context.getString(R.string.text_sort), sorting, CategoryMovieType.SORT))
            adapter.notifyArrayItemRangeChanged(0, adapter.size())
        }
    }

    override fun loadMore() {
        context.runOnUiThread {
            adapter.notifyArrayItemRangeChanged(0, adapter.size())
        }
    }
}
