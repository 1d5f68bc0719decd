/*
 * Builds in code a screen with a solved message and one button that returns to the game list
 * through the host's PuzzleGameCallbacks.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import callbacks.PuzzleGameCallbacks

/**
 * Shown when a puzzle is solved; leads back to the game list.
 */
class GameOverFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // The host activity must implement PuzzleGameCallbacks, or this cast throws.
        val callbacks = requireActivity() as PuzzleGameCallbacks
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(ctx).apply {
                text = "Пазл собран!"
                textSize = 18f
            })
            addView(Button(ctx).apply {
                text = "К списку"
                // The fragment keeps no state of its own; the activity decides how the list is
                // shown.
                setOnClickListener { callbacks.showGameList() }
            })
        }
    }
}
