/*
 * Builds in code a page with the puzzle rules and one button. Every effect of that button goes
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
 * The rules of the puzzle; "understood" marks the help as shown and opens the puzzles.
 */
class HelpFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val callbacks = requireActivity() as PuzzleGameCallbacks
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(ctx).apply {
                text = "Плитки с числами от 1 до 9 перемешаны. Нажмите две плитки, чтобы поменять их местами, " +
                        "и расставьте все по порядку."
                textSize = 16f
            })
            addView(Button(ctx).apply {
                text = "Понятно"
                // The help is marked as shown before the puzzles open. From then on, the game
                // list's play button goes straight to the puzzle select whenever ids are known.
                // onHelpDismissed runs between the two calls.
                setOnClickListener {
                    callbacks.setHelpShown(true)
                    callbacks.onHelpDismissed()
                    callbacks.showPuzzleSelect()
                }
            })
        }
    }
}
