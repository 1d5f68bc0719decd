/*
 * Presents a single status card driven by a BoolOption. When enabled, it shows a fixed message and
 * hides the progress bar; otherwise it shows the loading string with the spinner visible. The
 * presenter inflates a focusable card, casts each bound item and passes only its enabled flag to
 * showState.
 */
package com.obvenia.xakerd.season2hit.tv.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.Presenter
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.tv.data.BoolOption

class UpdatePresenter : Presenter() {

    /**
     * The card is focusable, in touch mode as well, so D-pad navigation can land on it.
     */
    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val inflater = parent.context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.update_tv_item, parent, false)
        view.isFocusable = true
        view.isFocusableInTouchMode = true
        return ViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder?, item: Any?) {
        // Items must be BoolOption; any other type throws ClassCastException.
        val card = item as BoolOption
        (viewHolder as ViewHolder).showState(card.enabled)
    }

    /**
     * Nothing to clear, because showState sets both views on every bind.
     */
    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {

    }

    class ViewHolder(mainView: View) : Presenter.ViewHolder(mainView) {

        private val updateText: TextView = mainView.findViewById(R.id.text_update)
        private val progressBar: ProgressBar = mainView.findViewById(R.id.progress_bar)

        /**
         * Both branches set the text and the visibility, so a reused holder never keeps a view
         * state from its previous bind.
         */
        fun showState(enabled: Boolean) {
            if (enabled) {
                updateText.text = "Ничего не найдено"
                progressBar.visibility = View.GONE
            } else {
                updateText.text = updateText.context.getString(R.string.text_load)
                progressBar.visibility = View.VISIBLE
            }
        }
    }
}
