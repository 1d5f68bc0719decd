/*
 * Requests the open season's comments from the site as a JSON array on the IO dispatcher and turns
 * each entry into a Comment. It then switches to the main thread and adds two TextViews per
 * comment, a bold header and the text, to a vertical list inside a ScrollView. onCreateView must
 * run first, because it creates the list that addText fills.
 */
package fragments

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obvenia.xakerd.season2hit.model.Comment
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * The site's comments on the season open in the app (SeasonState), replies indented under the
 * comment they answer.
 */
class CommentFragment : Fragment() {

    /**
     * Created in onCreateView and filled only through addText, on the main thread.
     */
    private lateinit var list: LinearLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        list = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 16, 32, 16)
        }
        return ScrollView(requireContext()).apply { addView(list) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without an open season there is nothing to ask for
        val idSeason = if (SeasonState.seasonUrls.isEmpty()) "" else SeasonState.seasonId
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val comments = ArrayList<Comment>()
            if (idSeason.isNotEmpty()) {
                val response = khttp.get(AppHelper.buildUrl(path = "comments.php?id=$idSeason"))
                // Any other status also leaves the list empty. An entry missing one of the fields
                // makes getString, getInt or getBoolean throw.
                if (response.statusCode == 200) {
                    val jArray = JSONArray(response.text)
                    for (i in 0 until jArray.length()) {
                        val jComment = jArray.getJSONObject(i)
                        comments.add(Comment(jComment.getString("nick"), jComment.getString("text"), jComment.getString("img"), jComment.getInt("rate"),
                            jComment.getString("date"), jComment.getBoolean("main"), jComment.getBoolean("spoiler"), jComment.getBoolean("offtop"),
                            jComment.getBoolean("admin")))
                    }
                }
            }
            withContext(Dispatchers.Main) {
                if (comments.isEmpty()) {
                    addText("Комментариев нет", true, false)
                }
                for (comment in comments) {
                    // Only the flags that are set give a label. With admin and spoiler set, the
                    // header ends in " (администратор, спойлер)", joined with the default ", ".
                    val marks = listOfNotNull(
                        "администратор".takeIf { comment.isAdmin },
                        "спойлер".takeIf { comment.isSpoiler },
                        "оффтоп".takeIf { comment.isOffTop }
                    )
                    // For example, nick "a", date "d", rate 5 and no flags give the header "a, d,
                    // 5".
                    val header = "${comment.nick}, ${comment.date}, ${comment.rate}" +
                            if (marks.isEmpty()) "" else " (${marks.joinToString()})"
                    addText(header, comment.isMainDialog, true)
                    addText(comment.text, comment.isMainDialog, false)
                }
            }
        }
    }

    /**
     * Each text gets its own TextView. A non-main comment gets a left padding of 48 instead of 0,
     * and bold keeps the view's current typeface while making it bold.
     */
    private fun addText(text: String, isMain: Boolean, bold: Boolean) {
        list.addView(TextView(requireContext()).apply {
            this.text = text
            setPadding(if (isMain) 0 else 48, 8, 0, 8)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        })
    }
}
