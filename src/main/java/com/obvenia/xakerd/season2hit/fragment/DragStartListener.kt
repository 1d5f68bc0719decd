package com.obvenia.xakerd.season2hit.fragment

import androidx.recyclerview.widget.RecyclerView

/**
 * Starts dragging the given RecyclerView holder.
 */
interface DragStartListener {
    fun onStartDrag(holder: RecyclerView.ViewHolder)
}
