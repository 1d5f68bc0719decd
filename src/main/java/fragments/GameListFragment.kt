/*
 * Builds the game's start page in code: the number of known puzzle ids and two buttons that leave
 * all navigation to the host activity through PuzzleGameCallbacks.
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
import game.PuzzleGameState

/**
 * The puzzle game's first page: how many puzzles there are, "play" and "profile".
 */
class GameListFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        // The host activity must implement PuzzleGameCallbacks, or this cast throws
        // ClassCastException when the view is built.
        val callbacks = requireActivity() as PuzzleGameCallbacks
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(ctx).apply {
                // The count is read once, when the view is built, and is not refreshed if the ids
                // change later.
                text = "Пазлов: ${PuzzleGameState.getIds().size}"
                textSize = 18f
            })
            addView(Button(ctx).apply {
                text = "Играть"
                // Once the help was read, a known list goes straight to the puzzles
                setOnClickListener {
                    if (PuzzleGameState.isHelpShown() && PuzzleGameState.getIds().isNotEmpty()) {
                        callbacks.showPuzzleSelect()
                    } else {
                        // Unread help or an empty id list leaves the next step to checkGameState.
                        callbacks.checkGameState()
                    }
                }
            })
            addView(Button(ctx).apply {
                text = "Профиль"
                setOnClickListener { callbacks.showProfile() }
            })
        }
    }
}
