/*
 * Builds two ListPopupWindow lists anchored on the player view. setItems fills the main list, and
 * showSpeedMenu rebuilds the speed list on each call. A click dismisses its popup first and then
 * hands the position or speed to the lambda stored by the matching setter. The lambdas are read at
 * click time, so the setters may run before or after the lists are built.
 */
package com.obvenia.xakerd.season2hit.player

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListPopupWindow
import android.widget.TextView
import com.google.android.exoplayer2.ui.StyledPlayerView

/**
 * The player's popup menu: a list of icon items anchored on the player view, and a second list
 * with the playback speeds.
 */
class PlayerMenu(private val activity: Activity, private val playerView: StyledPlayerView) {

    private val itemsPopup = ListPopupWindow(activity)
    private val speedPopup = ListPopupWindow(activity)
    /**
     * Null until a listener is set; a click then only dismisses the popup.
     */
    private var onItemClick: ((Int) -> Unit)? = null
    private var onSpeedChange: ((Float) -> Unit)? = null

    init {
        setUpPopup(itemsPopup)
        setUpPopup(speedPopup)
    }

    /**
     * Titles and icons pair by position; the position is what the item listener receives.
     */
    fun setItems(titles: Array<String>, icons: Array<Drawable?>): PlayerMenu {
        itemsPopup.setAdapter(object : ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, titles) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent) as TextView
                view.setCompoundDrawablesWithIntrinsicBounds(icons.getOrNull(position), null, null, null)
                // 16 dp in pixels; at density 2.0 this gives 32 px.
                view.compoundDrawablePadding = (16 * activity.resources.displayMetrics.density).toInt()
                return view
            }
        })
        itemsPopup.setOnItemClickListener { _, _, position, _ ->
            itemsPopup.dismiss()
            onItemClick?.invoke(position)
        }
        // Returns the menu itself, so a setOnItemClickListener call can follow.
        return this
    }

    fun setOnItemClickListener(listener: (Int) -> Unit) {
        onItemClick = listener
    }

    fun setOnSpeedChangeListener(listener: (Float) -> Unit) {
        onSpeedChange = listener
    }

    fun show() {
        itemsPopup.show()
    }

    fun hide() {
        itemsPopup.dismiss()
        speedPopup.dismiss()
    }

    /**
     * Opens the speed list with [currentSpeed] checked; a pick goes to the speed listener.
     */
    fun showSpeedMenu(currentSpeed: Float) {
        // The label list follows SPEEDS by position, so a clicked position indexes SPEEDS
        // directly.
        val labels = SPEEDS.map { if (it == 1f) "Обычная" else "${it}x" }
        speedPopup.setAdapter(ArrayAdapter(activity, android.R.layout.simple_list_item_single_choice, labels))
        speedPopup.setOnItemClickListener { _, _, position, _ ->
            speedPopup.dismiss()
            onSpeedChange?.invoke(SPEEDS[position])
        }
        speedPopup.show()
        // The list view is only available after show(), which is why the checked row is set after
        // it.
        speedPopup.listView?.choiceMode = android.widget.ListView.CHOICE_MODE_SINGLE
        // indexOf needs an exact float match; a speed such as 1.1f gives -1, which matches no row.
        speedPopup.listView?.setItemChecked(SPEEDS.indexOf(currentSpeed), true)
    }

    /**
     * Goes back to the start of the current video.
     */
    fun rewind() {
        // Does nothing while the view has no player.
        playerView.player?.seekTo(0)
    }

    private fun setUpPopup(popup: ListPopupWindow) {
        popup.anchorView = playerView
        // 260 dp in pixels, the same width for both popups.
        popup.width = (260 * activity.resources.displayMetrics.density).toInt()
        popup.setDropDownGravity(Gravity.END)
        popup.isModal = true
    }

    companion object {
        private val SPEEDS = arrayOf(0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)
    }
}
