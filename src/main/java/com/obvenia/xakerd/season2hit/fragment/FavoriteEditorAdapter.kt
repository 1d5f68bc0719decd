/*
 * Loads the Favorite rows sorted by number, highest first, into parallel lists and shows each name
 * in a RecyclerView row that the user can drag or swipe. A touch-down on a row's handle asks the
 * DragStartListener to start a drag. Moves and dismissals come in through the ItemTouchListener
 * methods and change only the in-memory lists. Nothing is written to the database until the caller
 * invokes saveOrder, which writes the loaded numbers back onto the rows in their new order.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import java.util.Collections

/**
 * Reorders Favorite rows. names and ids hold one entry per row in display order; numbers keeps the
 * values as loaded.
 */
class FavoriteEditorAdapter(private val context: Context, private val mDragStartListener: DragStartListener): RecyclerView.Adapter<FavoriteEditorAdapter.FavoriteViewHolder>(), ItemTouchListener {

    /**
     * Stays sorted highest first as loaded; saveOrder pairs numbers[i] with ids[i].
     */
    private var numbers = ArrayList<Int>()
    private var names = ArrayList<String>()
    private var ids = ArrayList<Int>()

    init {
        context.database.use {
            val favorites = select("Favorite")
                    .orderBy("number", SqlOrderDirection.DESC)
                    .exec(FavoriteCursorMapper)

            for (favorite in favorites) {
                names.add(favorite.name)
                numbers.add(favorite.number)
                ids.add(favorite._id)
            }
        }
    }

    /**
     * The count comes from names, which onItemMove and onItemDismiss keep in step with ids.
     */
    override fun getItemCount() = names.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.title.text = names[position]

        holder.handle.setOnTouchListener { _, motionEvent ->
            if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) mDragStartListener.onStartDrag(holder)
            // Returning false leaves the touch event unconsumed, so the handle's normal touch
            // handling still runs.
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            FavoriteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.faveditor_item_main, parent, false))

    /**
     * For example, rows A=3, B=2, C=1 rearranged to C, A, B are written as C=3, A=2, B=1, so
     * selecting again by number descending returns the edited order.
     */
    fun saveOrder() {
        context.database.use {
            // the numbers keep their descending order while the ids follow the edited order
            for (i in 0 until ids.size)
                update("Favorite", "number" to numbers[i]).whereArgs("_id = " + ids[i]).exec()
        }
    }

    /**
     * Removes the row from names and ids only, and its database row is not changed here; saveOrder
     * then pairs the remaining ids with the first numbers of the loaded list.
     */
    override fun onItemDismiss(position: Int) {
        names.removeAt(position)
        ids.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onItemMove(from: Int, to: Int): Boolean {
        // numbers is not swapped, so each position keeps its slot value for saveOrder.
        Collections.swap(names, from, to)
        Collections.swap(ids, from, to)
        notifyItemMoved(from, to)
        return true
    }

    /**
     * Holds one row's drag handle and title, and shades the row light gray while it is selected
     * for a drag.
     */
    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ItemTouchViewHolder {

        val handle: ImageView = itemView.findViewById(R.id.handle)
        val title: TextView = itemView.findViewById(R.id.text)

        /**
         * Fully transparent, clearing the gray set by onItemSelected.
         */
        override fun onItemClear() { itemView.setBackgroundColor(Color.TRANSPARENT) }
        override fun onItemSelected() { itemView.setBackgroundColor(Color.LTGRAY) }
    }
}
