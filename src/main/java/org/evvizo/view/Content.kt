/*
 * Inflates the content layout and, when a non-default theme index is stored in settings, paints
 * its root linear layout black once the view exists.
 */
package org.evvizo.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings

class Content : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Passing false leaves attaching the view to the fragment manager, which adds it to the
        // container itself.
        return inflater.inflate(R.layout.content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Index 0 keeps the layout's own background; any other index switches it to black.
        if (AppSettings.themeIndex != 0) {
            // Uses the fragment's root view, not the callback parameter
            val root = this.view
            val layout = root?.findViewById<View>(ViewIds.contentLayout) as LinearLayout
            // ContextCompat resolves the color resource through the host activity in a way that
            // works across API levels.
            layout.setBackgroundColor(ContextCompat.getColor(requireActivity(), R.color.colorBlack))
        }
    }
}
