/*
 * Inflates layout activity_full_image and keeps its root frame and the image view with id
 * fullImageView.
 */
package databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.obvenia.xakerd.season2hit.R

/**
 * The views of layout activity_full_image, the one the root FullImageActivity shows.
 */
class FullImageBinding private constructor(
    val root: FrameLayout,
    val image: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): FullImageBinding {
            // With no parent, root stays detached until the caller sets it as the activity's
            // content.
            val root = inflater.inflate(R.layout.activity_full_image, null, false) as FrameLayout
            return FullImageBinding(root, root.findViewById(R.id.fullImageView))
        }
    }
}
