/*
 * Presents settings entries as focusable Leanback cards. onCreateViewHolder inflates the item
 * layout. onBindViewHolder casts each item and passes its name to the holder's text view.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.tv.data.NamedItem

/**
 * Shows each NamedItem row by its name only.
 */
class SettingPresenter : Presenter() {

    /**
     * The card is focusable in touch mode too, so both D-pad and touch selection reach it.
     */
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.setting_tv_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Items must be NamedItem; any other type throws ClassCastException.
        val card = item as NamedItem
        (viewHolder as ViewHolder).bindName(card.name)
    }

    /**
     * Nothing to release, because bindName replaces the text each time a holder is reused.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {}

    class ViewHolder(mainView: View) : Presenter.ViewHolder(mainView) {

        private val nameText: TextView = mainView.findViewById(R.id.setting_text)

        fun bindName(name: String) {
            nameText.text = name
        }
    }
}
