/*
 * Shows a general search filter entry as a focusable pair of name and value. The ViewHolder caches
 * both text views when it is created. Each bind then replaces the value text with a label picked
 * from one of AdvancedSearchFragment's lists, chosen by the entry's category.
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
import com.obvenia.xakerd.season2hit.tv.data.CategoryButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryType

class AdvancedSearchCategoryPresenter: Presenter() {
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
     * Any item other than a CategoryButton fails the cast.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) = (viewHolder as ViewHolder).bind(item as CategoryButton)
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) = Unit

    class ViewHolder(mainView: View) : Presenter.ViewHolder(mainView) {
        private val nameView: TextView = mainView.findViewById(R.id.category_name)
        private val valueView: TextView = mainView.findViewById(R.id.category_value)

        fun bind(button: CategoryButton) {
            nameView.text = button.name
            // A value of -1 keeps the "all" label
            var value = "Все"
            // Only TRANSLATE, COUNTRY and GENRE check for -1; SORT and CATEGORY always index their
            // list, so their value must be a valid index there. For example, GENRE with -1 keeps
            // the default label, while GENRE with 3 shows genres[3].
            when(button.category) {
                CategoryType.SORT -> value = AdvancedSearchFragment.sortOptions[button.value]
                CategoryType.TRANSLATE -> if (button.value != -1)
                    value = AdvancedSearchFragment.translations[button.value]
                CategoryType.COUNTRY -> if (button.value != -1)
                    value = AdvancedSearchFragment.countries[button.value]
                CategoryType.GENRE -> if (button.value != -1)
                    value = AdvancedSearchFragment.genres[button.value]
                CategoryType.CATEGORY -> value = AdvancedSearchFragment.regionLabels[button.value]
            }
            valueView.text = value
        }
    }
}
