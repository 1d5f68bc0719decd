package com.obvenia.xakerd.season2hit.fragment

import androidx.recyclerview.widget.RecyclerView

/**
 * Binds this item's data into the given RecyclerView holder.
 */
interface ViewHolderBinder {
    fun bindViewHolder(holder: RecyclerView.ViewHolder)
}
