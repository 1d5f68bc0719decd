/*
 * Downloads the news list from the app server on the IO dispatcher and parses the reply's data
 * array into EnjoyNews items. It then adds three TextViews per item, on the main thread, to a
 * vertical list inside a ScrollView. The list comes from onCreateView, which runs before
 * onViewCreated starts the request.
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
import com.obvenia.xakerd.season2hit.enjoy.model.EnjoyNews
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The enjoy news of the app server (<siteUrl>/api/enjoy/news), newest first as the server sends
 * them: title, date and article of each.
 */
class NewsFragment : Fragment() {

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
        // lifecycleScope of the view's lifecycle owner cancels this coroutine when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val response = khttp.get("${AppSettings.siteUrl}/api/enjoy/news")
            val news = ArrayList<EnjoyNews>()
            // Any status other than 200 leaves news empty, so only the no-news line is shown. The
            // id and key are read into each EnjoyNews but are not displayed here.
            if (response.statusCode == 200) {
                val jData = JSONObject(response.text).getJSONArray("data")
                for (i in 0 until jData.length()) {
                    val jNews = jData.getJSONObject(i)
                    news.add(EnjoyNews(jNews.getInt("id"), jNews.getString("title"), jNews.getString("article"),
                        jNews.getString("date"), jNews.getString("key")))
                }
            }
            withContext(Dispatchers.Main) {
                if (news.isEmpty()) {
                    addText("Новостей нет", false)
                }
                for (item in news) {
                    // Each item shows its title in bold, then the date and the article in plain
                    // text, in that order.
                    addText(item.title, true)
                    addText(item.date, false)
                    addText(item.article, false)
                }
            }
        }
    }

    private fun addText(text: String, bold: Boolean) {
        list.addView(TextView(requireContext()).apply {
            this.text = text
            setPadding(0, 8, 0, 8)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        })
    }
}
