/*
 * Shows one episode picked from the site's rss.php feed, which is parsed as XML on the IO
 * dispatcher. The episode's link and title are kept in EnjoyPrefs, so a recreated view shows the
 * same episode. A new feed is fetched only when nothing is stored or the user asks for another
 * episode. Watch opens PageFilmActivity with the stored link and name.
 */
package fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.obvenia.xakerd.season2hit.PageFilmActivity
import com.obvenia.xakerd.season2hit.prefs.EnjoyPrefs
import com.obvenia.xakerd.season2hit.util.AppHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/**
 * A random episode of the site's new-episodes feed (rss.php), kept in EnjoyPrefs until another is
 * asked for; "watch" opens its season page.
 */
class RandomEpisodeFragment : Fragment() {

    /**
     * Created in onCreateView and later given the stored episode title.
     */
    private lateinit var nameText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        nameText = TextView(ctx).apply {
            textSize = 18f
            setPadding(32, 32, 32, 32)
        }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(nameText)
            addView(Button(ctx).apply {
                text = "Смотреть"
                setOnClickListener { openEpisode() }
            })
            addView(Button(ctx).apply {
                text = "Другая серия"
                setOnClickListener { loadEpisode() }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A stored link means an episode was already chosen, so its saved name is shown without
        // any request.
        if (EnjoyPrefs.randomEpisodeUrl.isEmpty()) {
            loadEpisode()
        } else {
            nameText.text = EnjoyPrefs.randomEpisodeName
        }
    }

    private fun loadEpisode() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val response = khttp.get(AppHelper.buildUrl(path = "rss.php"))
            // A non-200 reply gives no items, which ends in the connection toast.
            val items = if (response.statusCode == 200) {
                Jsoup.parse(response.text, "", Parser.xmlParser()).select("item").toList()
            } else {
                listOf()
            }
            // Another episode than the one on screen, unless the feed holds only that one
            val choices = items.filter { it.selectFirst("link")?.text() != EnjoyPrefs.randomEpisodeUrl }.ifEmpty { items }
            withContext(Dispatchers.Main) {
                if (choices.isEmpty()) {
                    Toast.makeText(requireContext(), "Подключитесь к сети", Toast.LENGTH_SHORT).show()
                } else {
                    val item = choices.random()
                    // The link and the title are stored before the text is set, so openEpisode and
                    // later views use the same episode.
                    EnjoyPrefs.randomEpisodeUrl = item.selectFirst("link")!!.text()
                    EnjoyPrefs.randomEpisodeName = item.selectFirst("title")!!.text()
                    nameText.text = EnjoyPrefs.randomEpisodeName
                }
            }
        }
    }

    private fun openEpisode() {
        val url = EnjoyPrefs.randomEpisodeUrl
        if (url.isNotEmpty()) {
            // Nothing opens until an episode is stored. Only the part of the link from the first
            // "serial" onward is passed to the activity, together with the stored name and false.
            startActivity(PageFilmActivity.createIntent(
                requireContext(), url.substring(url.indexOf("serial")), EnjoyPrefs.randomEpisodeName, false
            ))
        }
    }
}
