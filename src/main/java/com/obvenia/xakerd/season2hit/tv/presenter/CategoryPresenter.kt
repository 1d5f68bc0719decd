/*
 * Inflates a static, focusable category view; the bound item is ignored, so binding sets no
 * content from it.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R

class CategoryPresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val layoutInflater =
            parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing false returns the view unattached, which leaves the list to add it to parent.
        return Presenter.ViewHolder(layoutInflater.inflate(R.layout.category_item, parent, false).apply {
            isFocusable = true
            isFocusableInTouchMode = true
        })
    }
    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) = Unit
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) = Unit
}
