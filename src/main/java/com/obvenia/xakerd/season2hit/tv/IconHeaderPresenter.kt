package com.obvenia.xakerd.season2hit.tv

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter

import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds

class IconHeaderPresenter : RowHeaderPresenter() {
    /**
     * Leaves the title blank and without any compound drawable, so nothing set by an earlier bind
     * stays visible.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {
        with(viewHolder.view.findViewById(ViewIds.headerTitle) as TextView) {
            text = ""
            setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        // Anything that is not a Row, or whose headerItem is not a NavHeaderItem, leaves the view
        // unchanged.
        val header = (item as? Row)?.headerItem as? NavHeaderItem

        header?.let {
            with(viewHolder.view.findViewById(ViewIds.headerTitle) as TextView) {
                // With noIcon no drawable is set, so any icon the view already carries stays.
                if (it.iconRes != NavHeaderItem.noIcon)
                    setCompoundDrawablesWithIntrinsicBounds(it.iconRes, 0, 0, 0)
                text = it.name
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): RowHeaderPresenter.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_icon_header, parent, false)
        return RowHeaderPresenter.ViewHolder(view).apply {
            setSelectLevel(this, 0.0f)
        }
    }
}
