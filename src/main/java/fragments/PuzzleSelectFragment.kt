/*
 * Lists the puzzle ids as buttons and draws the chosen game's board as a three-column grid of tile
 * buttons. The whole grid is rebuilt after every tap. Swaps go to PuzzleGameState and are also
 * reported to the host through saveGameChange. A solved board hands over to the game-over screen.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import callbacks.PuzzleGameCallbacks
import game.PuzzleGameState

/**
 * The puzzles: one button per game, and the board of the chosen one. Two taps swap two tiles; a
 * board in order ends the game.
 */
class PuzzleSelectFragment : Fragment() {

    private lateinit var callbacks: PuzzleGameCallbacks
    private lateinit var grid: GridLayout
    /**
     * Empty when no ids are known, and showBoard then draws nothing.
     */
    private var idGame = ""
    /**
     * The board position of the first tapped tile, or -1 while none is chosen. Switching games
     * resets it.
     */
    private var selected = -1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        callbacks = requireActivity() as PuzzleGameCallbacks
        val ids = PuzzleGameState.getIds()
        // The game last played, while it is still offered
        idGame = if (PuzzleGameState.getGameId() in ids) PuzzleGameState.getGameId() else ids.firstOrNull() ?: ""
        grid = GridLayout(ctx).apply { columnCount = 3 }
        val games = LinearLayout(ctx)
        for (id in ids) {
            games.addView(Button(ctx).apply {
                text = id
                setOnClickListener {
                    idGame = id
                    selected = -1
                    showBoard()
                }
            })
        }
        showBoard()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(games)
            addView(grid)
        }
    }

    private fun showBoard() {
        grid.removeAllViews()
        if (idGame.isEmpty()) return
        val board = PuzzleGameState.getBoard(idGame)
        for (position in board.indices) {
            grid.addView(Button(requireContext()).apply {
                // Tiles 0..8 are shown as 1..9 and the chosen one in brackets, so tile value 4 at
                // the selected position reads "[5]".
                text = if (position == selected) "[${board[position] + 1}]" else "${board[position] + 1}"
                setOnClickListener { onTile(position) }
            })
        }
    }

    private fun onTile(position: Int) {
        if (selected < 0) {
            selected = position
        } else {
            // Tapping the same tile twice swaps it with itself: the board stays the same, but
            // saveGameChange is still called.
            val from = selected
            selected = -1
            PuzzleGameState.swap(idGame, from, position)
            callbacks.saveGameChange(idGame, from, position)
            // A solved board is not redrawn, because the game-over screen takes over.
            if (PuzzleGameState.isSolved(PuzzleGameState.getBoard(idGame))) {
                callbacks.showGameOver()
                return
            }
        }
        showBoard()
    }
}
