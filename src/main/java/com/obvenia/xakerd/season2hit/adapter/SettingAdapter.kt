/*
 * Lists setting names in a RecyclerView and reports row taps to a listener by position. setItems
 * supplies both the names and the listener. It must be called before the adapter is used, because
 * both fields are lateinit and binding or getItemCount would throw
 * UninitializedPropertyAccessException.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.R

class SettingAdapter : RecyclerView.Adapter<SettingAdapter.SettingViewHolder>() {

    private lateinit var settingList: Array<String>
    private lateinit var mClickListener: OnItemClickListener

     class SettingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
         private val textView = itemView.findViewById<TextView>(R.id.textSettingName)

         /**
          * The click listener is replaced on each bind, so a recycled row reports the position it
          * was last bound to.
          */
         fun bind(name: String, listener: OnItemClickListener, position: Int) {
             textView.text = name
             itemView.setOnClickListener {
                 listener.onItemClick(position)
             }
         }
     }

    override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
        // The position is the one RecyclerView passes for this bind; it indexes settingList and is
        // handed back unchanged to onItemClick.
        holder.bind(settingList[position], mClickListener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.setting_item,
                parent,false)
        return SettingViewHolder(view)
    }

    fun setItems(items: Array<String>, mClickListener: OnItemClickListener) {
        settingList = items
        this.mClickListener = mClickListener
    }

    override fun getItemCount(): Int {
        return settingList.size
    }

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }
}
