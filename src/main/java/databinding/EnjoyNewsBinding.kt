package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import com.obvenia.xakerd.season2hit.R

/**
 * The views of layout enjoy_news: a toolbar over R.id.fragmentContainer; the root is the container.
 */
class EnjoyNewsBinding private constructor(
    val root: LinearLayout,
    val toolbar: Toolbar
) {
    val container: LinearLayout
        get() = root

    companion object {
        fun inflate(inflater: LayoutInflater): EnjoyNewsBinding {
            val root = inflater.inflate(R.layout.enjoy_news, null, false) as LinearLayout
            return EnjoyNewsBinding(root, root.findViewById(R.id.toolbar))
        }
    }
}
