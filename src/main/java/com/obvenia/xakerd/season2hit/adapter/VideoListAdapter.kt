/*
 * Renders each VideoInfo as a single button through an ArrayAdapter, reusing rows through a holder
 * kept on the view's tag. A marked video is drawn struck through on the dark primary color, and
 * the label can append which qualities exist.
 */
package com.obvenia.xakerd.season2hit.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.VideoInfo
import com.obvenia.xakerd.season2hit.util.AppHelper
import androidx.core.content.ContextCompat
import java.util.ArrayList

class VideoListAdapter(ctx: Context, data: ArrayList<VideoInfo>, private val layoutId: Int,
                       private val showSd: Boolean = true)
    : ArrayAdapter<VideoInfo>(ctx, layoutId, data) {
    private val context: Context = ctx
    private val videos: ArrayList<VideoInfo> = data

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view: View
        val holder: VideoViewHolder

        // Only a new row is inflated and has its button looked up; a reused row takes its cached
        // holder.
        if (convertView == null) {
            val inflater = context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE
            ) as LayoutInflater
            view = inflater.inflate(layoutId, null)
            holder = VideoViewHolder()
            holder.button = view.findViewById(R.id.button_url)
            view.tag = holder

        } else {
            view = convertView
            holder = convertView.tag as VideoViewHolder
        }

        if (videos[position].isMark) {
            // The strike-through flag is added or removed with bit operations so the button's
            // other paint flags are kept. Both branches run on every bind because a reused button
            // may still carry the previous video's flag.
            holder.button.paintFlags = holder.button.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        } else {
            holder.button.paintFlags = holder.button.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.colorOrangePrimary))
        }

        val label = StringBuilder()
        label.append(AppHelper.fromHtmlText(videos[position].name))
        // With showSd, every label gets " (SD" followed by ",HD)" when hasHdUrl is true or ")"
        // otherwise, so a name "Episode 1" becomes "Episode 1 (SD,HD)"; with showSd false, only
        // the name is shown.
        if (showSd) {
            label.append(" (SD")
            if (videos[position].hasHdUrl())
                label.append(",HD)")
            else
                label.append(")")
        }
        holder.button.text = label.toString()

        return view
    }

    private class VideoViewHolder {
        lateinit var button: Button
    }
}
