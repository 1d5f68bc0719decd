/*
 * Shows a movie filter entry as a focusable row of its name and current value. onCreateViewHolder
 * inflates the shared category layout and its ViewHolder looks up the two text views once.
 * onBindViewHolder casts the item to CategoryMovieButton, and bind reads the value label from
 * AdvancedSearchFragment's lists.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.fragment.AdvancedSearchFragment
import com.obvenia.xakerd.season2hit.tv.data.CategoryMovieButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryMovieType

class AdvancedSearchCategoryMoviePresenter: Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return ViewHolder(
            layoutInflater.inflate(R.layout.advanced_search_category_item, parent, false).apply {
                isFocusable = true
                isFocusableInTouchMode = true
            }
        )
    }
    /**
     * Throws ClassCastException if the adapter passes any item other than a CategoryMovieButton.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) = (viewHolder as ViewHolder).bind(item as CategoryMovieButton)
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) = Unit

    class ViewHolder(mainView: View) : Presenter.ViewHolder(mainView) {
        private val nameView: TextView = mainView.findViewById(R.id.category_name)
        private val valueView: TextView = mainView.findViewById(R.id.category_value)

        fun bind(button: CategoryMovieButton) {
            nameView.text = button.name
            // value is used directly as an index with no default, so it must lie within the list
            // for its kind; for example, value 2 with GENRE shows movieGenres[2].
            val value: String = when(button.category) {
                CategoryMovieType.SORT -> AdvancedSearchFragment.movieSortOptions[button.value]
                CategoryMovieType.GENRE -> AdvancedSearchFragment.movieGenres[button.value]
            }
            valueView.text = value
        }
    }
}
