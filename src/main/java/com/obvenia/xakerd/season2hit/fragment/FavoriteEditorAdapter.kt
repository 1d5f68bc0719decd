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
 * Reorders Favorite rows. name and id hold one entry per row in display order; numbers keeps the
 * values as loaded.
 */
class FavoriteEditorAdapter(private val context: Context, private val mDragStartListener: ViewHolderBinder): RecyclerView.Adapter<FavoriteEditorAdapter.FavoriteViewHolder>(), ItemEventListener {

    private var numbers = ArrayList<Int>()
    private var name = ArrayList<String>()
    private var id = ArrayList<Int>()

    init {
        context.database.use {
            // Highest number comes first, so numbers is descending from position 0.
            val linView = select("Favorite")
                    .orderBy("number", SqlOrderDirection.DESC)
                    .exec(FavoriteCursorMapper)

            for (i in linView) {
                name.add(i.name)
                numbers.add(i.number)
                id.add(i._id)
            }
        }
    }

    override fun getItemCount() = name.size

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        holder.title.text = name[position]

        // Reports the holder to mDragStartListener as soon as the handle is pressed; returning
        // false leaves the touch unconsumed.
        holder.handle.setOnTouchListener { _, motionEvent ->
            if (MotionEventCompat.getActionMasked(motionEvent) == MotionEvent.ACTION_DOWN) mDragStartListener.bindViewHolder(holder)
            false
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            FavoriteViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.faveditor_item_main, parent, false))

    /**
     * Example: numbers [9, 5, 2] with ids reordered to [b, a, c] stores 9 for b, 5 for a and 2 for
     * c.
     */
    fun loadFavorites() {
        context.database.use {
            // the numbers keep their descending order while the ids follow the edited order
            for (i in 0 until id.size)
                update("Favorite", "number" to numbers[i]).whereArgs("_id = " + id[i]).exec()
        }
    }

    override fun onItemClick(position: Int) {
        name.removeAt(position)
        id.removeAt(position)
        notifyItemRemoved(position)
    }

    override fun onItemLongClick(from: Int, to: Int): Boolean {
        // numbers is not swapped, so each position keeps its slot value for loadFavorites.
        Collections.swap(name, from, to)
        Collections.swap(id, from, to)
        notifyItemMoved(from, to)
        return true
    }

    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), ActionCallback {

        val handle: ImageView = itemView.findViewById(R.id.handle)
        val title: TextView = itemView.findViewById(R.id.text)

        /**
         * 0 is fully transparent, clearing the gray set by onDismiss.
         */
        override fun onAction() { itemView.setBackgroundColor(0) }
        override fun onDismiss() { itemView.setBackgroundColor(Color.LTGRAY) }
    }
}
