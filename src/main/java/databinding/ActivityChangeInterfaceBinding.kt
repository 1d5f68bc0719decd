package databinding

import android.view.LayoutInflater
import android.widget.LinearLayout
import com.obvenia.xakerd.season2hit.R

/**
 * The views of layout change_interface_fragment, the one the root ChangeInterfaceActivity shows:
 * the mobile and the TV choice.
 */
class ActivityChangeInterfaceBinding private constructor(
    val root: LinearLayout,
    val buttonMobile: LinearLayout,
    val buttonTv: LinearLayout
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityChangeInterfaceBinding {
            val root = inflater.inflate(R.layout.change_interface_fragment, null, false) as LinearLayout
            return ActivityChangeInterfaceBinding(
                root,
                root.findViewById(R.id.firstModeLayout),
                root.findViewById(R.id.secondModeLayout)
            )
        }
    }
}
