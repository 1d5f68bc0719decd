/*
 * Inflates layout enjoy_message once and keeps its poster, message text and action button as
 * fields, so the activity reads views from the binding instead of looking them up again.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.obvenia.xakerd.season2hit.R

/**
 * The views of layout enjoy_message that EnjoyMessageActivity sets.
 */
class EnjoyMessageBinding private constructor(
    val root: LinearLayout,
    val poster: ImageView,
    val messageText: TextView,
    val actionButton: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): EnjoyMessageBinding {
            // No parent is given and attachToRoot is false, so the caller must set root as its
            // content. The cast requires the layout's top view to be a LinearLayout.
            val root = inflater.inflate(R.layout.enjoy_message, null, false) as LinearLayout
            return EnjoyMessageBinding(
                root,
                root.findViewById(R.id.poster),
                root.findViewById(R.id.messageText),
                root.findViewById(R.id.actionButton)
            )
        }
    }
}
