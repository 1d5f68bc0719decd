/*
 * Inflates a fixed, focusable button view for a Leanback list; nothing in the view depends on the
 * bound item, so binding and unbinding do nothing.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R

class AdvancedSearchButtonPresenter: Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val layoutInflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        return Presenter.ViewHolder(layoutInflater.inflate(R.layout.advanced_search_button_item, parent, false).apply {
            // Both focus flags are set so the view can take focus from the remote and also while
            // in touch mode.
            isFocusable = true
            isFocusableInTouchMode = true
        })
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) = Unit
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) = Unit
}
