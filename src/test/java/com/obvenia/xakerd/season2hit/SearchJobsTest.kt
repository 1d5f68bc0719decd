/*
 * Robolectric tests of search on the phone interface, driven against a stub server. Before each
 * test, Glide is torn down, the server is reset and the SeasonDatabaseHelper singleton is cleared
 * by reflection. After each test, background work is settled. phone starts the splash screen, then
 * the main activity from the intent the splash started, and waits for the pager's tabs. open,
 * click and choose drive tabs, buttons and choice dialogs, idling the main looper after each step
 * so posted work runs. cards polls a fragment's GridView adapter for FilmInfo items. Suggestions
 * are read two ways: as system rows through the SUGGEST content URI, and in-app through
 * SearchSuggestionAdapter's filter.
 */
package com.obvenia.xakerd.season2hit

import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.robolectric.shadows.ShadowToast
import com.bumptech.glide.Glide
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.adapter.ViewPagerAdapter
import com.obvenia.xakerd.season2hit.fragment.SearchActivity
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.util.SearchSuggestionAdapter
import com.squareup.picasso.PicassoProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.StubServer

// Search on the phone: by a tag link of a series page, by text, the series filter and the movie
// genre search of the main screen, and the system and in-app suggestions.
@RunWith(RobolectricTestRunner::class)
class SearchJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()

        /**
         * Queries append the URL-encoded text as the last path segment and also pass it in
         * selectionArgs. The provider refuses a query that lacks either.
         */
        const val SUGGEST = "content://com.obvenia.xakerd.season2hit.search/search_suggest_query"
    }

    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        StubServer.reset()
        // The instance field is nulled by reflection so this test does not reuse a helper that an
        // earlier test created.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // what the screens still load ends within this test, not in the next one
    @After
    fun letWorkEnd() = settleBackground()

    @Test
    fun tagLinkOfASeriesPageListsTheSeriesWithThatTag() {
        val main = phone()
        val feed = open(main, "Обновления")
        tap(feed, 0)
        val page = Robolectric.buildActivity(PageFilmActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        var description: TextView? = null
        // The description view is looked up again on each poll because the page fills it
        // asynchronously. Polling stops once its text contains the tag word.
        assertTrue(waitUntil { description = page.findViewById(R.id.description); description?.text?.contains("маяк") == true })
        val text = description!!.text as Spanned
        // Exactly one clickable span must cover the tag word, or single throws. Its onClick is
        // what starts the SearchActivity read next.
        text.getSpans(0, text.length, ClickableSpan::class.java)
            .single { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == "маяк" }.onClick(description!!)

        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        assertEquals("Поиск: маяк", search.supportActionBar!!.title)
        // cards waits for at least two results before the titles are compared.
        assertEquals(listOf("Тихая гавань 1 сезон", "Тихая гавань 2 сезон"), cards(search.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!, 2).map { it.title })
    }

    @Test
    fun textSearchListsMatchesOrShowsNothingFound() {
        phone()
        val found = Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.createIntent(context, "звёздный", null)).setup().get()
        assertEquals(
            listOf("Звёздный патруль 1 сезон", "Звёздный патруль 2 сезон", "Звёздный патруль 3 сезон"),
            cards(found.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!, 3).map { it.title }
        )

        val none = Robolectric.buildActivity(SearchActivity::class.java, SearchActivity.createIntent(context, "нет такого", null)).setup().get()
        val list = none.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
        // With no matches, the list shows its empty layout and the grid adapter holds zero items.
        assertTrue(waitUntil { list.requireView().findViewById<View>(ViewIds.emptyLayout).visibility == View.VISIBLE })
        assertEquals(0, grid(list).adapter.count)
    }

    @Test
    fun seriesFilterOpensTheResultsTab() {
        val main = phone()
        val search = open(main, "Поиск")
        click(search, R.id.btn_genre)
        choose("детективы")
        click(search, R.id.btn_adv_find)
        // The filter search appends a "Результаты" tab as the last page and switches the pager to
        // it.
        assertEquals("Результаты", titles(main).last())
        assertEquals(titles(main).size - 1, pager(main).currentItem)
        assertEquals(listOf("Тихая гавань 2 сезон"), cards(pages(main).getItem(titles(main).size - 1)).map { it.title })
        // The chosen genre is saved in the AdvancedSearch preferences. Picking "детективы" stores
        // 4 under "extra_genre".
        assertEquals(4, advancedSearch().getInt("extra_genre", -1))
    }

    @Test
    fun regionAndQualityNarrowTheResultsInOneResultsTab() {
        val main = phone()
        val search = open(main, "Поиск")
        click(search, R.id.radioRus)
        click(search, R.id.btn_adv_find)
        assertEquals(listOf("Северный ветер"), cards(pages(main).getItem(titles(main).size - 1)).map { it.title })

        // no Russian series in HD: the new search replaces the results and finds nothing
        click(search, R.id.chkHd)
        click(search, R.id.btn_adv_find)
        // A second search reuses the results tab, so exactly one tab carries that title.
        assertEquals(1, titles(main).count { it == "Результаты" })
        val results = pages(main).getItem(titles(main).size - 1)
        assertTrue(waitUntil { results.view?.findViewById<View>(ViewIds.emptyLayout)?.visibility == View.VISIBLE })
        assertEquals(0, grid(results).adapter.count)
    }

    @Test
    fun movieGenreSearchListsThatGenreAndOpensAMovie() {
        val main = phone()
        val search = open(main, "Поиск")
        click(search, R.id.switchAdvanceSearch)
        // Turning the switch on shows the movie category panel, whose genre button is used next.
        assertEquals(View.VISIBLE, search.requireView().findViewById<View>(R.id.llyCategory).visibility)
        click(search, R.id.m_btn_genre)
        choose("ужасы")
        click(search, R.id.btn_adv_find)
        val results = pages(main).getItem(titles(main).size - 1)
        assertEquals(listOf("Лесной дом"), cards(results).map { it.title })
        tap(results, 0)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(PageMovieActivity::class.java.name, page.component!!.className)
        // The "movie_data" extra is a JSON string, and its "id" names the movie that was tapped.
        assertEquals(9002, JSONObject(page.getStringExtra("movie_data")!!).getInt("id"))
    }

    @Test
    fun movieGenreSearchThatCannotLoadSaysSo() {
        val main = phone()
        val search = open(main, "Поиск")
        click(search, R.id.switchAdvanceSearch)
        click(search, R.id.m_btn_genre)
        choose("ужасы")
        // Settling first lets earlier loads finish against the working address before siteUrl is
        // changed.
        settleBackground()
        val server = AppSettings.siteUrl
        // Appending ":1" to the site address makes the genre load fail. The finally block restores
        // the address because AppSettings outlives the test.
        AppSettings.siteUrl = "$server:1"
        try {
            click(search, R.id.btn_adv_find)
            assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Подключитесь к сети" })
            val results = pages(main).getItem(titles(main).size - 1)
            // After the failure, the loading layout must be hidden, not left spinning.
            assertEquals(View.GONE, results.requireView().findViewById<View>(ViewIds.loadingLayout).visibility)
        } finally {
            AppSettings.siteUrl = server
        }
    }

    @Test
    fun savedMovieModeComesBackAndAnEmptyGenreShowsNothingFound() {
        // These preferences are committed before phone, so the search screen starts in movie mode
        // with genre 18, which is shown as "вестерн".
        advancedSearch().edit().putBoolean("extra_switch", true).putInt("extra_movie_genre", 18).commit()
        val main = phone()
        val search = open(main, "Поиск")
        assertEquals(View.VISIBLE, search.requireView().findViewById<View>(R.id.llyCategory).visibility)
        assertEquals("вестерн", search.requireView().findViewById<TextView>(R.id.m_btn_genre).text)
        click(search, R.id.btn_adv_find)
        val results = pages(main).getItem(titles(main).size - 1)
        assertTrue(waitUntil { results.view?.findViewById<View>(ViewIds.emptyLayout)?.visibility == View.VISIBLE })
    }

    @Test
    fun systemSuggestionsComeFromTheSiteAutocomplete() {
        // Each row is reduced to columns 0, 1 and 5, the name, picture address and page address
        // the suggestion carries.
        assertEquals(
            listOf(
                listOf("Тихая гавань 1 сезон", "http://seasonvar.ru/oblojka/101", "serial-101-Tihaya_gavan.html"),
                listOf("Тихая гавань 2 сезон", "http://seasonvar.ru/oblojka/102", "serial-102-Tihaya_gavan-2-season.html")
            ),
            suggestions("гав")
        )
    }

    @Test
    fun systemSuggestionsBySearchPageAndTheirRefusals() {
        // With "global_search" set to 1, suggestions come from the search page, and the page
        // address then starts with "/".
        prefs().edit().putInt("global_search", 1).commit()
        assertEquals(
            listOf(listOf("Город теней", "http://seasonvar.ru/oblojka/501", "/serial-501-Gorod_tenej.html")),
            suggestions("город")
        )
        prefs().edit().putInt("global_search", 0).commit()
        assertEquals(emptyList<List<String>>(), suggestions("нет такого"))
        // Two queries must be refused with IllegalArgumentException: the suggestion path without
        // selectionArgs, and a path other than search_suggest_query. fail runs only when a query
        // is accepted.
        for (wrong in listOf({ context.contentResolver.query(Uri.parse("$SUGGEST/город"), null, null, null, null) },
            { context.contentResolver.query(Uri.parse("content://com.obvenia.xakerd.season2hit.search/other"), null, null, arrayOf("город"), null) })) {
            try {
                wrong()
                fail("accepted a query the provider refuses")
            } catch (e: IllegalArgumentException) {
            }
        }
    }

    @Test
    fun inAppSuggestionsListSeasonsWithTheirAddresses() {
        val main = phone()
        val adapter = SearchSuggestionAdapter(main, true)
        adapter.filter.filter("звёзд")
        // The filter runs off the main thread, so waitUntil polls until three seasons are listed.
        assertTrue(waitUntil { adapter.count == 3 })
        assertEquals("Звёздный патруль 1 сезон", adapter.getSuggestion(0))
        assertEquals("serial-301-Zvezdnyj_patrul.html", adapter.getUrl(0))
        assertEquals("Звёздный патруль 3 сезон", adapter.getView(2, null, FrameLayout(main)).findViewById<TextView>(android.R.id.text1).text)

        // an emptied field asks nothing and lists nothing
        adapter.filter.filter("")
        assertTrue(waitUntil { adapter.count == 0 })
    }

    // ---- steps ----

    private fun suggestions(text: String): List<List<String>> =
        context.contentResolver.query(Uri.parse("$SUGGEST/${Uri.encode(text)}"), null, null, arrayOf(text), null)!!.use { c: Cursor ->
            generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1), c.getString(5)) else null }.toList()
        }

    private fun advancedSearch(): SharedPreferences = context.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE)

    // The launcher with the phone interface (default tabs), once the main screen shows its tabs
    private fun phone(settings: SharedPreferences.Editor.() -> SharedPreferences.Editor = { this }): MainActivity {
        // Mode 0 selects the phone interface and update checks are turned off. The settings lambda
        // lets a caller add further edits before the commit, and by default it adds none.
        prefs().edit().putInt("interface_mode", 0).putBoolean("auto_check_update", false).settings().commit()
        // PicassoProvider is set up so that Picasso has a context when screens load pictures.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The main activity is built from the intent the splash screen started, just as the app
        // reaches it.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        assertTrue(waitUntil { pages(main).count > 0 })
        return main
    }

    private fun pager(main: Activity) = main.findViewById<ViewPager>(ViewIds.viewPager)

    private fun pages(main: Activity) = pager(main).adapter as ViewPagerAdapter

    private fun titles(main: Activity) = (0 until pages(main).count).map { pages(main).getPageTitle(it).toString() }

    private fun open(main: Activity, title: String): Fragment {
        // The assertion message lists the existing titles when the wanted tab is missing.
        assertTrue(titles(main).toString(), title in titles(main))
        // Switching to the tab and idling lets the pager create the fragment's view before it is
        // returned.
        pager(main).currentItem = titles(main).indexOf(title)
        shadowOf(Looper.getMainLooper()).idle()
        return pages(main).getItem(titles(main).indexOf(title))
    }

    private fun click(screen: Fragment, id: Int) {
        screen.requireView().findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Picks an entry of the choice dialog just opened
    private fun choose(item: String) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // first throws if no dialog entry has exactly that text.
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun grid(list: Fragment) = list.requireView().findViewById<GridView>(ViewIds.gridView)

    private fun cards(list: Fragment, count: Int = 1): List<FilmInfo> {
        // now returns an empty list while the fragment's view or the grid's adapter does not yet
        // exist.
        fun now() = list.view?.findViewById<GridView>(ViewIds.gridView)?.adapter
            ?.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) as FilmInfo } } ?: emptyList()
        // The wait gives up after its limit. cards then returns whatever is listed, possibly fewer
        // than count, and the callers' equality checks catch a shortfall.
        waitUntil(5) { now().size >= count }
        return now()
    }

    private fun tap(list: Fragment, position: Int) {
        // Waiting for position + 1 cards ensures the tapped card exists in the adapter.
        cards(list, position + 1)
        val grid = grid(list)
        grid.performItemClick(grid.adapter.getView(position, null, grid), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
