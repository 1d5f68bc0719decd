/*
 * Shows a CheckButton as a focusable checkbox whose label and checked state come from the bound
 * item.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.tv.data.CheckButton

class AdvancedSearchCheckPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val layoutInflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return ViewHolder(
            layoutInflater.inflate(R.layout.advanced_search_check_item, parent, false).apply {
                isFocusable = true
                isFocusableInTouchMode = true
            }
        )
    }

    /**
     * Each bind overwrites both the text and the checked state, so a recycled view shows only the
     * new item's values.
     */
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        (viewHolder as ViewHolder).bind(item as CheckButton)
    }
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) = Unit

    class ViewHolder(mainView: View) : Presenter.ViewHolder(mainView) {
        /**
         * Looked up once per holder, so each bind only sets properties.
         */
        private val checkBox: CheckBox = mainView.findViewById(R.id.check_some)
        /**
         * bind only reads button.value; this presenter never writes to it.
         */
        fun bind(button: CheckButton) {
            checkBox.text = button.name
            checkBox.isChecked = button.value
        }
    }
}
