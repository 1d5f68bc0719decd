/*
 * Shows OriginInfo entries in a RecyclerView, each row giving a name, a description and an
 * availability label. onCreateViewHolder inflates origin_info_item and the holder looks up its
 * three text views once. onBindViewHolder hands the entry at that position to bind.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.OriginInfo

class OriginAdapter(private val items: List<OriginInfo> , private val context: Context) :
        RecyclerView.Adapter<OriginAdapter.OriginViewHolder>() {

    class OriginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val nameView = itemView.findViewById<TextView>(R.id.nameServer)
        private val descriptionView = itemView.findViewById<TextView>(R.id.descriptionServer)
        private val availableView = itemView.findViewById<TextView>(R.id.availableServer)

        /**
         * Both branches set the text and the color, so a recycled row that was red turns green
         * when its new entry is available.
         */
        fun bind(originInfo: OriginInfo) {
            nameView.text = originInfo.name
            descriptionView.text = originInfo.description
            if (originInfo.available) {
                availableView.text = "Доступен"
                availableView.setTextColor(Color.GREEN)
            } else {
                availableView.text = "Не доступен"
                availableView.setTextColor(Color.RED)
            }
        }
    }

    override fun onBindViewHolder(holder: OriginViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OriginViewHolder {
        // attachToRoot is false because the RecyclerView adds the view itself; the parent is still
        // passed so the item's layout params are resolved against it.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.origin_info_item,
                parent,false)
        return OriginViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
