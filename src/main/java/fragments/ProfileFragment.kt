/*
 * Builds in code two lines: the stored account name, or Гость when it is empty, and the number of
 * boards PuzzleGameState counts as solved.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import game.PuzzleGameState

/**
 * The player: the account name and the puzzles solved in this run.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(TextView(ctx).apply {
                text = AppSettings.shUser.ifEmpty { "Гость" }
                textSize = 18f
            })
            addView(TextView(ctx).apply {
                // Only boards built during this process are counted, and a new board is never
                // created solved. The number therefore starts at 0 after a restart, and it is read
                // only once, when the view is built.
                text = "Собрано пазлов: ${PuzzleGameState.solvedCount()}"
            })
        }
    }
}
