/*
 * Launches the app through its splash screen under Robolectric, once with the TV interface and
 * once with the phone one, chosen by the stored interface_mode value. Each test checks that the
 * update feed from StubServer shows a card whose title contains a known series name. The feed
 * arrives from background work that posts back to the main looper, so each test polls the screen
 * with waitUntil and rebuilds the collected titles on every pass.
 */
package com.obvenia.xakerd.season2hit

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import android.widget.GridView
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.tv.MainBrowseFragment
import com.obvenia.xakerd.season2hit.tv.TvActivity
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    companion object {
        /**
         * StubServer starts once for the whole class, before any test runs, so the feed requests
         * made at launch already have a server to reach.
         */
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    @Test
    fun tvInterfaceShowsTheUpdateFeed() {
        prefs().edit().putInt("interface_mode", 1).commit()
        val activity = launch() as TvActivity
        val titles = mutableListOf<String>()
        val loaded = waitUntil {
            // The browse fragment is a child of one of the activity's fragments, so the search
            // goes one level down. Until it exists, the poll returns false and waitUntil tries
            // again.
            val browse = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
                .filterIsInstance<MainBrowseFragment>().firstOrNull() ?: return@waitUntil false
            // Only the first row is read, and only once the outer adapter holds at least one row;
            // an empty or still unbuilt adapter makes this pass return false.
            val row = (browse.adapter as? ArrayObjectAdapter)?.takeIf { it.size() > 0 }?.get(0) as? ListRow ?: return@waitUntil false
            val cards = row.adapter
            titles.clear()
            (0 until cards.size()).map { cards.get(it) }.filterIsInstance<FilmInfo>().forEach { titles += it.title }
            titles.isNotEmpty()
        }
        println("TV rows: $titles")
        assertTrue(titles.toString(), loaded && titles.any { "Тихая гавань" in it })
    }

    @Test
    fun phoneInterfaceShowsTheUpdateFeed() {
        prefs().edit().putInt("interface_mode", 0).commit()
        val activity = launch() as MainActivity
        val titles = mutableListOf<String>()
        val loaded = waitUntil {
            val adapter = activity.findViewById<GridView>(ViewIds.gridView)?.adapter ?: return@waitUntil false
            // Clearing before each pass keeps titles seen in an earlier, partly filled adapter
            // from being counted twice.
            titles.clear()
            (0 until adapter.count).map { adapter.getItem(it) }.filterIsInstance<FilmInfo>().forEach { titles += it.title }
            titles.isNotEmpty()
        }
        println("phone feed: $titles")
        assertTrue(titles.toString(), loaded && titles.any { "Тихая гавань" in it })
    }
}
