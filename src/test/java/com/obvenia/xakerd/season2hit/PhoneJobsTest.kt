/*
 * Drives the phone interface through Robolectric the way the launcher does. Each test writes tab
 * and display preferences, starts SplashActivity, and builds MainActivity from the intent the
 * splash started. It then selects a tab on the ViewPager and reads that list's FilmInfo cards from
 * the GridView adapter. Results are checked through started intents, rows in the app database,
 * toasts and dialogs. Before each test, Glide, StubServer and the SeasonDatabaseHelper singleton
 * are reset, and after each test background work is settled. The recycling tests hold serverLock
 * so that server answers wait while a row is bound to another card.
 */
package com.obvenia.xakerd.season2hit

import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.obvenia.xakerd.season2hit.fragment.FavoriteMovieFragment
import com.obvenia.xakerd.season2hit.fragment.ListVideoFragment
import com.obvenia.xakerd.season2hit.fragment.MovieListFragment
import com.obvenia.xakerd.season2hit.fragment.OfflineVideoFragment
import com.obvenia.xakerd.season2hit.fragment.SavedVideoFragment
import com.bumptech.glide.Glide
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.activity.BrowserActivity
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.adapter.ViewPagerAdapter
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.squareup.picasso.PicassoProvider
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor
import stubserver.StubServer

// The jobs of the phone interface: the main screen with its tabs and the lists in them, as a user
// starts them from the launcher, against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * The Robolectric application is used for database queries and string resources. It is a
     * property, so each test reads the application current at that time.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        // Clears what the server remembers from earlier tests, such as session settings and
        // favourites posted through khttp.
        StubServer.reset()
        // Sets the private static "instance" field of SeasonDatabaseHelper to null by reflection.
        // The next database access then builds a helper on this test's application, not one left
        // from an earlier test.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    // what the screens still load ends within this test, not in the next one
    @After
    fun letWorkEnd() = settleBackground()

    /**
     * Four tab settings are given, and tab_four repeats tab_one's value 5. The expected list has
     * five titles and holds "Фильмы" only once, so the screen does not map one title to each
     * setting.
     */
    @Test
    fun mainScreenShowsTheChosenTabsThenTheFixedOnes() {
        val main = phone(5, 0, 4, 5).get()
        assertEquals(listOf("Фильмы", "Обновления", "Поиск", "История фильмов", "Загрузки"), titles(main))
    }

    @Test
    fun updateFeedCardOpensTheSeriesPage() {
        // The tab setting 0 gives the "Обновления" feed tab that the test opens next.
        val main = phone(0).get()
        val feed = open(main, "Обновления")
        assertEquals("Тихая гавань 2 сезон (5 серия)", cards(feed).first().title)
        // five cards a page; scrolling to the end of the grid brings the next ones
        assertTrue(waitUntil { grid(feed).let { it.setSelection(it.adapter.count - 1) }; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cards(feed).size == 8 })
        // tap builds a fresh row for position 0, clicks it through the grid, and runs the main
        // looper so the activity start is recorded.
        tap(feed, 0)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(PageFilmActivity::class.java.name, page.component!!.className)
        // The seasonInfo extra is SeasonInfo serialized as JSON, so Gson reads it back to compare
        // urlSerial with the season page path of the first card.
        assertEquals("serial-102-Tihaya_gavan-2-season.html", Gson().fromJson(page.getStringExtra("seasonInfo"), SeasonInfo::class.java).urlSerial)
    }

    @Test
    fun feedWithoutAnimeReadsTheHomePageOfTheSiteSession() {
        // the site's news settings of this session hide the genre "отечественные"
        khttp.post("http://seasonvar.ru/ajax.php", data = mapOf("not_show_genre[0]" to "10"), cookies = mapOf("svid1" to "session-1"))
        // The app_svid1 value matches the cookie used in the khttp post above. The feed is
        // therefore read with the genre setting stored for that session.
        val main = phone(0) { putBoolean("no_anime", true).putString("app_svid1", "session-1") }.get()
        val titles = cards(open(main, "Обновления")).map { it.title }
        assertEquals("Тихая гавань 2 сезон (5 серия)", titles.first())
        // The whole title list is the failure message, so a failing run shows which cards came
        // back.
        assertTrue(titles.toString(), titles.none { "Северный ветер" in it })
    }

    @Test
    fun listCardsShowRatingAndDescription() {
        // With list_serials 1 and rate_in_list 1, rows carry a text_rate and a text_description.
        // Both are filled by later answers, so the check below polls instead of reading once.
        val main = phone(0) { putInt("list_serials", 1).putInt("rate_in_list", 1) }.get()
        // row asks the adapter for a new view at position 0 with no convertView. It therefore
        // binds the first card from scratch.
        val row = row(open(main, "Обновления"), 0)
        assertTrue(waitUntil {
            row.findViewById<TextView>(R.id.text_rate).text.toString() == "7.4" &&
                row.findViewById<TextView>(R.id.text_description).text.startsWith("Смотритель маяка")
        })
    }

    @Test
    fun gridCardsShowTheKinopoiskRating() {
        // list_serials 0 with rate_in_list 2 is expected to show "7.1" for the same first card
        // that shows "7.4" under rate_in_list 1. The rating therefore depends on this setting.
        val main = phone(0) { putInt("list_serials", 0).putInt("rate_in_list", 2) }.get()
        val row = row(open(main, "Обновления"), 0)
        assertTrue(waitUntil { row.findViewById<TextView>(R.id.text_rate).text.toString() == "7.1" })
    }

    // A row given to the next card before the answers for its first card arrive keeps the next card's rating and description
    @Test
    fun recycledListRowKeepsTheRatingAndDescriptionOfItsNewCard() {
        val main = phone(0) { putInt("list_serials", 1).putInt("rate_in_list", 1) }.get()
        val list = open(main, "Обновления")
        // answers is 2 here because this layout makes two background requests per card, rating and
        // description. The grid variant below passes 1.
        val row = rebindBeforeLateAnswers(list, answers = 2)
        // By this point the first card's late answers have run on the main looper. Neither its
        // "7.4" rating nor its description may appear in the row, which now belongs to the second
        // card.
        assertTrue(row.findViewById<TextView>(R.id.text_rate).text.toString() != "7.4")
        assertFalse(row.findViewById<TextView>(R.id.text_description).text.startsWith("Смотритель маяка"))
        // "8.1" is the rating expected for the second card once the server lets its answer
        // through.
        assertTrue(waitUntil { row.findViewById<TextView>(R.id.text_rate).text.toString() == "8.1" })
        // given back to the first card, the row shows no rating until the first card's arrives
        assertEquals("", synchronized(serverLock) { grid(list).let { it.adapter.getView(0, row, it) }.findViewById<TextView>(R.id.text_rate).text.toString() })
    }

    @Test
    fun recycledGridCardKeepsTheRatingOfItsNewCard() {
        // The grid layout with rate_in_list 2 makes a single rating request per card, so one
        // completed background task is awaited.
        val main = phone(0) { putInt("list_serials", 0).putInt("rate_in_list", 2) }.get()
        val list = open(main, "Обновления")
        val row = rebindBeforeLateAnswers(list, answers = 1)
        assertTrue(row.findViewById<TextView>(R.id.text_rate).text.toString() != "7.1")
        assertTrue(waitUntil { row.findViewById<TextView>(R.id.text_rate).text.toString() == "7.9" })
        // While serverLock is held, the server cannot answer for card 0. The rebound row must
        // therefore show an empty rating rather than the "7.9" left from the second card.
        assertEquals("", synchronized(serverLock) { grid(list).let { it.adapter.getView(0, row, it) }.findViewById<TextView>(R.id.text_rate).text.toString() })
    }

    @Test
    fun starOnAFeedCardAddsAndRemovesTheFavourite() {
        // Tab settings 0 and 1 put both the feed and the "Избранное" tab on the main screen. The
        // favourites fragment is looked up by that title below.
        val main = phone(0, 1).get()
        val feed = open(main, "Обновления")
        // The click goes to image_star on a freshly bound row. The star listener acts on card 0
        // without opening its page.
        row(feed, 0).findViewById<View>(R.id.image_star).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Добавлено в Избранное" })
        // Reads the name column of every Favorite row. The stored name is the season title without
        // the episode part shown on the card.
        assertEquals(listOf("Тихая гавань 2 сезон"), context.database.use { select("Favorite", "name").exec { generateSequence { if (moveToNext()) getString(0) else null }.toList() } })
        assertTrue(cards(feed).first().isStar)
        // the wait dialog of the list is gone again
        assertTrue(ShadowDialog.getShownDialogs().none { it.javaClass == Dialog::class.java && it.isShowing })
        // getItem at the title's index returns the favourites fragment without showing it. The
        // wait below therefore shows that the tab updates while it is not selected.
        val favourites = pages(main).getItem(titles(main).indexOf("Избранное"))
        assertTrue(waitUntil { cards(favourites).any { it.title.startsWith("Тихая гавань 2 сезон") } })

        // a second tap takes it out again, here and in the favourites tab
        row(feed, 0).findViewById<View>(R.id.image_star).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Удалено из Избранного" })
        // A count of 0 shows the second tap deletes the row rather than only clearing the card's
        // star.
        assertEquals(0, context.database.use { select("Favorite").exec { count } })
        // cards(favourites, 0) returns at once, because any list meets a minimum of zero. The poll
        // repeats until both the feed star and the favourites tab are cleared.
        assertTrue(waitUntil { !cards(feed).first().isStar && cards(favourites, 0).isEmpty() })
    }

    @Test
    fun moviesTabListsNewMoviesAndOpensOne() {
        // Tab setting 5 gives the "Фильмы" tab.
        val main = phone(5).get()
        val movies = open(main, "Фильмы")
        // Waits for at least two cards before comparing the first two titles, because the list
        // loads asynchronously.
        assertEquals(listOf("Весёлые соседи", "Последний рейс"), cards(movies, 2).take(2).map { it.title })
        // the grid is laid out with room to spare: the next pages follow until the last one
        assertTrue(waitUntil { grid(movies).requestLayout(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cards(movies).size == 5 })
        tap(movies, 0)
        val page = shadowOf(main).nextStartedActivity
        assertEquals(PageMovieActivity::class.java.name, page.component!!.className)
        // The movie_data extra is a JSON string. The first card is expected to carry id 9003.
        assertEquals(9003, JSONObject(page.getStringExtra("movie_data")!!).getInt("id"))
    }

    @Test
    fun movieFavouritesAndHistoryListTheirTablesAndReloadOnReturn() {
        // The rows are inserted before the launcher starts, so the first load of both tabs already
        // sees them.
        context.database.use {
            insert("FavoriteMovie", "movieId" to 9002, "translateId" to 0, "data" to "{\"id\":9002}", "name" to "Лесной дом", "original_name" to "Forest House")
            insert("HistoryMovie", "movieId" to 9001, "translateId" to 1, "data" to "{\"id\":9001}", "name" to "Последний рейс", "original_name" to "The Last Flight")
        }
        // The controller is kept so the test can drive pause and resume later.
        val controller = phone(6)
        val main = controller.get()
        assertEquals(listOf("Лесной дом"), cards(open(main, "Избранные фильмы")).map { it.title })
        val history = open(main, "История фильмов")
        assertEquals(listOf("Последний рейс"), cards(history).map { it.title })
        // a movie played on its page: PageMovieActivity adds the row and raises the flag
        context.database.use {
            insert("HistoryMovie", "movieId" to 9004, "translateId" to 1, "data" to "{\"id\":9004}", "name" to "Красная планета", "original_name" to "Red Planet Rising")
        }
        // Sets the flag that the tab is meant to check on resume. Without it, the pause and resume
        // below would not reload the list.
        AppSettings.isMovieHistorySorted = true
        controller.pause().resume()
        // The row inserted last, 9004, is expected first, followed by the older 9001.
        assertTrue(waitUntil { cards(history, 2).map { it.title } == listOf("Красная планета", "Последний рейс") })
        tap(history, 0)
        // The extra equals the data column of the HistoryMovie row exactly as it was inserted.
        assertEquals("{\"id\":9004}", shadowOf(main).nextStartedActivity.getStringExtra("movie_data"))
    }

    @Test
    fun seeLaterListOpensTheSeriesPage() {
        // A SeeLater row holds only idSerial, name and url. The tap below must open the page from
        // that url.
        context.database.use { insert("SeeLater", "idSerial" to 201, "name" to "Северный ветер", "url" to "serial-201-Severnyj_veter.html") }
        val main = phone(3).get()
        val later = open(main, "Посмотреть позже")
        assertEquals(listOf("Северный ветер"), cards(later).map { it.title })
        tap(later, 0)
        val page = shadowOf(main).nextStartedActivity
        assertEquals("serial-201-Severnyj_veter.html", Gson().fromJson(page.getStringExtra("seasonInfo"), SeasonInfo::class.java).urlSerial)
    }

    @Test
    fun continueWatchingCountsNewEpisodesAndStartsThePlayer() {
        context.database.use {
            // The Favorite row is the season shown in "Смотрят сейчас". The Mark row records
            // episode number 3 with endBool 1.
            insert("Favorite", "idSerial" to 101, "name" to "Тихая гавань", "url" to "serial-101-Tihaya_gavan.html", "number" to 1)
            insert("Mark", "idSerial" to 101, "name" to "3 Серия", "translate" to "", "lastDuration" to 0, "number" to 3, "endBool" to 1)
        }
        val main = phone(7).get()
        val now = open(main, "Смотрят сейчас")
        // 6 episodes on the site, 3 watched
        assertEquals(3, cards(now).single().countEpisodes)
        // The first card is tapped. The player start only appears after a background load, hence
        // the wait that follows.
        tap(now, 0)
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity on the next
        // line still returns it.
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivity() != null })
        val player = shadowOf(main).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // first_index 2 equals the Mark row's number 3 minus one.
        assertEquals(2, player.getIntExtra("first_index", -1))
        assertEquals("101", player.getStringExtra("idSerial"))
    }

    @Test
    fun continueWatchingWithoutAMarkOpensTheSeriesPage() {
        // This season has a Favorite row but no Mark row, which is the case that sends the tap to
        // the series page.
        context.database.use { insert("Favorite", "idSerial" to 201, "name" to "Северный ветер", "url" to "serial-201-Severnyj_veter.html", "number" to 1) }
        val main = phone(7).get()
        val now = open(main, "Смотрят сейчас")
        // 10 episodes counted with nothing watched, since there is no Mark row to subtract.
        assertEquals(10, cards(now).single().countEpisodes)
        tap(now, 0)
        assertTrue(waitUntil { shadowOf(main).peekNextStartedActivity() != null })
        assertEquals(PageFilmActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun favouritesTabHighlightsNewEpisodes() {
        context.database.use {
            insert("Favorite", "idSerial" to 101, "name" to "Тихая гавань", "url" to "serial-101-Tihaya_gavan.html", "number" to 1)
            // The stored message and oldMessage are both "4 серия". The site now lists "6 серия",
            // so this card is expected to be new and to show the newer episode in its title.
            insert("FavoriteMessage", "idSerial" to 101, "message" to "4 серия", "oldMessage" to "4 серия")
            insert("Favorite", "idSerial" to 201, "name" to "Северный ветер", "url" to "serial-201-Severnyj_veter.html", "number" to 2)
            // Here the stored messages are "10 серия" and the card is expected not to be new.
            insert("FavoriteMessage", "idSerial" to 201, "message" to "10 серия", "oldMessage" to "10 серия")
        }
        // site_cookie receives the session cookie returned by siteFavourites, after both seasons
        // were marked on the site in that session.
        val main = phone(1) { putString("site_cookie", siteFavourites(101, 201)) }.get()
        val favourites = cards(open(main, "Избранное"), 2)
        val harbour = favourites.single { it.title.startsWith("Тихая гавань") }
        assertTrue(harbour.title, harbour.isNew && "6 серия" in harbour.title)
        assertFalse(favourites.single { it.title.startsWith("Северный ветер") }.isNew)
    }

    @Test
    fun historyListsEpisodesAndReloadsOnReturn() {
        context.database.use {
            // The card title is built as name, message and translate in parentheses. The assertion
            // below shows the resulting format.
            insert("History", "idSerial" to 301, "name" to "Звёздный патруль 1 сезон", "translate" to "NewStudio", "url" to "serial-301-Zvezdnyj_patrul.html", "message" to "2 серия")
        }
        val controller = phone(2)
        val history = open(controller.get(), "История")
        assertEquals(listOf("Звёздный патруль 1 сезон, 2 серия (NewStudio)"), cards(history).map { it.title })
        // an episode played meanwhile: UrlListFragment writes History and raises the flag
        context.database.use {
            insert("History", "idSerial" to 501, "name" to "Город теней", "translate" to "AniDub", "url" to "serial-501-Gorod_tenej.html", "message" to "1 серия")
        }
        // Without this flag, the resume below would leave the old history list in place.
        AppSettings.isHistorySorted = true
        controller.pause().resume()
        // The newest row, 501, is expected as the first card once the reload has run.
        assertTrue(waitUntil { cards(history, 2).first().title == "Город теней, 1 серия (AniDub)" })
    }

    @Test
    fun downloadsPlayOfflineAndLongPressDeletes() {
        context.database.use { insert("OfflineVideo", "idSerial" to 401, "url" to "http://datalock.ru/video/x/7f_s401t0e1.mp4", "name" to "Кухня на углу 1 серия", "lastDuration" to 0) }
        // All four tab settings are 4, and "Загрузки" must be among the titles that result.
        val main = phone(4, 4, 4, 4).get()
        val downloads = open(main, "Загрузки")
        assertEquals(listOf("Кухня на углу 1 серия"), cards(downloads).map { it.title })
        tap(downloads, 0)
        val player = shadowOf(main).nextStartedActivity
        assertEquals(OfflinePlayerActivity::class.java.name, player.component!!.className)
        // uri_list holds exactly one entry, the url column of the tapped OfflineVideo row.
        assertEquals(listOf("http://datalock.ru/video/x/7f_s401t0e1.mp4"), player.getStringArrayExtra("uri_list")!!.toList())

        // longPress calls the grid's long-click listener, which shows an AlertDialog. Its positive
        // button confirms the delete.
        longPress(downloads, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { cards(downloads).isEmpty() })
        // The table is empty, so the delete removed the database row and did not only hide the
        // card.
        assertEquals(0, context.database.use { select("OfflineVideo").exec { count } })
    }

    @Test
    fun deletingADownloadOfflineIsRefused() {
        context.database.use { insert("OfflineVideo", "idSerial" to 401, "url" to "http://datalock.ru/video/x/7f_s401t0e1.mp4", "name" to "Кухня на углу 1 серия", "lastDuration" to 0) }
        val main = phone(4, 4, 4, 4).get()
        val downloads = open(main, "Загрузки")
        // Waits for the list to load before connectivity is removed. The missing network then only
        // affects the delete.
        cards(downloads)
        // A null active network makes ConnectivityManager report no connection to the delete
        // check.
        shadowOf(main.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        longPress(downloads, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the main-looper work posted by the confirm button, including the toast.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(context.getString(R.string.join_in_network), ShadowToast.getTextOfLatestToast())
        // The row is still there, so the refusal happens before anything is deleted.
        assertEquals(1, context.database.use { select("OfflineVideo").exec { count } })
    }

    @Test
    fun browserScreenLoadsItsPageAndInjectsTheScripts() {
        val url = "https://videoapp.example/feauters"
        // setup runs create, start and resume, so the WebView has already been told to load the
        // url extra.
        val browser = Robolectric.buildActivity(BrowserActivity::class.java, Intent(context, BrowserActivity::class.java).putExtra("url", url)).setup().get()
        assertEquals("Реклама", browser.findViewById<Toolbar>(R.id.toolbar).title)
        // ViewIds.webView is used to find the view, since the layout is looked up by this id.
        val web = browser.findViewById<WebView>(ViewIds.webView)
        // The shadow records the last url passed to loadUrl, and it must be the one given in the
        // intent.
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // the page has loaded: the bridge scripts go in once
        shadowOf(web).webViewClient.onPageFinished(web, url)
        // After onPageFinished, the script is loaded as a "javascript:" url. The check looks for
        // XMLHttpRequest in its text.
        assertTrue(waitUntil { shadowOf(web).lastLoadedUrl.startsWith("javascript:") && "XMLHttpRequest" in shadowOf(web).lastLoadedUrl })
    }

    @Test
    fun feedRefreshAfterAFailedLoadLoadsAgain() {
        // The fragment is cast to OnRefreshListener so onRefresh can be called directly, as a
        // pull-to-refresh would.
        val feed = open(phone(0).get(), "Обновления") as SwipeRefreshLayout.OnRefreshListener
        // Lets the first load finish and settle, so it cannot race the failing refreshes below.
        cards(feed as Fragment)
        settleBackground()
        // currentServer is global state, so the finally block restores it. Otherwise later
        // refreshes and tests would keep the failing address.
        val site = AppSettings.currentServer
        try {
            // a page the site does not have, then a site that does not answer: each pull says so
            for (failing in listOf("$site/none", "$site:1")) {
                AppSettings.currentServer = failing
                // The count is taken before the refresh, so the wait below detects a new toast and
                // not an earlier one.
                val shown = ShadowToast.shownToastCount()
                feed.onRefresh()
                assertTrue(failing, waitUntil { ShadowToast.shownToastCount() > shown })
                assertEquals("Подключитесь к сети", ShadowToast.getTextOfLatestToast())
                // Lets the failing load end before the next address or the final refresh is tried.
                settleBackground()
            }
        } finally {
            AppSettings.currentServer = site
        }
        // With the server restored, one refresh is expected to load the feed again.
        feed.onRefresh()
        assertEquals("Тихая гавань 2 сезон (5 серия)", cards(feed).first().title)
    }

    @Test
    fun newListsThatCannotLoadSaySoAndTakeTheirLoaderDown() {
        // Both siteUrl and currentServer get port 1. A list reading either one then fails to
        // connect, and both values are restored in finally.
        val server = AppSettings.siteUrl
        val site = AppSettings.currentServer
        AppSettings.siteUrl = "$server:1"
        AppSettings.currentServer = "$site:1"
        try {
            // Each fragment is shown in an activity of its own through show, so its load starts in
            // onCreateView or later.
            for (list in listOf(MovieListFragment.create(), ListVideoFragment.newInstance())) {
                val shown = ShadowToast.shownToastCount()
                show(list)
                assertTrue(waitUntil { ShadowToast.shownToastCount() > shown })
                assertEquals("Подключитесь к сети", ShadowToast.getTextOfLatestToast())
                // loadingLayout must be GONE after the failure, so the spinner does not stay over
                // an empty list.
                assertEquals(View.GONE, list.requireView().findViewById<View>(ViewIds.loadingLayout).visibility)
            }
        } finally {
            AppSettings.siteUrl = server
            AppSettings.currentServer = site
        }
    }

    @Test
    fun listsLeftWhileTheyLoadLetTheLoadEnd() {
        // FavoriteMovieFragment.newInstance(0) and the other three are checked with the same
        // steps.
        val lists = listOf(FavoriteMovieFragment.newInstance(0), OfflineVideoFragment(), SavedVideoFragment(), MovieListFragment.create())
        // A list counts as failed if its view survives the replacement, or if settleBackground
        // throws. runCatching turns a throw into a failure result instead of ending the test.
        val failed = lists.filter { list ->
            val host = show(list)
            // another screen takes its place: the list stays on the back stack without its view
            host.supportFragmentManager.beginTransaction().replace(android.R.id.content, Fragment()).addToBackStack(null).commit()
            // Runs the replace at once, so the list's view is destroyed before the checks.
            host.supportFragmentManager.executePendingTransactions()
            list.view != null || runCatching { settleBackground() }.isFailure
        }
        // Comparing class names makes a failure message name the fragments that did not let their
        // load end.
        assertEquals(emptyList<String>(), failed.map { it.javaClass.simpleName })
    }

    // ---- steps ----

    // Shows a list in a screen of its own
    private fun show(list: Fragment): AppCompatActivity =
        Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().also {
            // commitNow attaches the fragment synchronously, so its view exists when show returns.
            it.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        }

    // Starts the launcher with the phone interface and the given tab settings (tab_one..tab_four)
    // and waits for the main screen's tabs.
    private fun phone(vararg tabs: Int, settings: SharedPreferences.Editor.() -> SharedPreferences.Editor = { this }): ActivityController<MainActivity> {
        // Each vararg value goes to the key at the same index. More than four tabs would overrun
        // keys and throw.
        val keys = listOf("tab_one", "tab_two", "tab_three", "tab_four")
        // The settings lambda runs after the defaults, so a test can override them. commit writes
        // synchronously, before the splash reads the preferences.
        prefs().edit().putInt("interface_mode", 0).putBoolean("auto_check_update", false)
            .apply { tabs.forEachIndexed { i, tab -> putInt(keys[i], tab) } }.settings().commit()
        // PicassoProvider is a content provider. Robolectric does not start it on its own, so it
        // is set up here before any picture loads.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // MainActivity is built from the intent the splash started, so it receives whatever the
        // splash put in that intent.
        val controller = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup()
        // The tabs are added asynchronously. Returning before the adapter has pages would leave
        // open with no titles to find.
        assertTrue(waitUntil { pages(controller.get()).count > 0 })
        return controller
    }

    /**
     * Both the adapter and the ViewPager are looked up on each call, so callers see the current
     * adapter.
     */
    private fun pages(main: MainActivity) = main.findViewById<ViewPager>(ViewIds.viewPager).adapter as ViewPagerAdapter

    /**
     * Reads every page title in adapter order. The index of a title is the page index that open
     * and the tests use.
     */
    private fun titles(main: MainActivity) = (0 until pages(main).count).map { pages(main).getPageTitle(it).toString() }

    // Shows the tab with this title, as a tap on it does
    private fun open(main: MainActivity, title: String): Fragment {
        // The failure message lists all titles, which shows which tabs the settings produced.
        assertTrue(titles(main).toString(), title in titles(main))
        main.findViewById<ViewPager>(ViewIds.viewPager).currentItem = titles(main).indexOf(title)
        // Running the main looper lets the ViewPager create and attach the selected fragment.
        shadowOf(Looper.getMainLooper()).idle()
        // Returns the adapter's fragment at that index, which the tests treat as the shown page.
        return pages(main).getItem(titles(main).indexOf(title))
    }

    /**
     * requireView throws if the fragment has no view, so grid is only called once the list is
     * shown.
     */
    private fun grid(list: Fragment) = list.requireView().findViewById<GridView>(ViewIds.gridView)

    // The cards of a list once at least `count` have arrived (an empty list after 5 s)
    private fun cards(list: Fragment, count: Int = 1): List<FilmInfo> {
        // Gives an empty list while the fragment has no view or the grid has no adapter yet,
        // instead of throwing.
        fun now() = list.view?.findViewById<GridView>(ViewIds.gridView)?.adapter
            ?.let { adapter -> (0 until adapter.count).map { adapter.getItem(it) as FilmInfo } } ?: emptyList()
        // The result of waitUntil is ignored, so after five seconds the cards present at that
        // moment are returned. A count of 0 returns at once.
        waitUntil(5) { now().size >= count }
        return now()
    }

    private fun row(list: Fragment, position: Int): View {
        // Waits until the adapter holds position + 1 cards. For example, position 0 needs one
        // card.
        cards(list, position + 1)
        // A null convertView makes the adapter inflate and bind a new row.
        return grid(list).let { it.adapter.getView(position, null, it) }
    }

    // Shows the first card in a new row and lets its answers come back (what they post waits on the
    // main looper), then gives the row to the second card while the server holds that card's answers,
    // and runs the first card's late answers.
    private fun rebindBeforeLateAnswers(list: Fragment, answers: Int): View {
        // Two cards are needed, since the row is later rebound to the second one.
        val cards = cards(list, 2)
        settleBackground()
        // the first card's description is asked for again
        cards[0].description = ""
        // Reads anko's lazily created backgroundExecutor by reflection. Its completedTaskCount
        // shows when the row's requests have finished on the pool.
        val pool = Class.forName("org.jetbrains.anko.AsyncKt").getDeclaredField("backgroundExecutor\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        // The baseline count before binding. With answers = 2 and a baseline of N, the loop below
        // waits until N + 2 tasks have completed.
        val done = (pool.value as ThreadPoolExecutor).completedTaskCount
        // Binding card 0 to a new row starts its background requests. Their results are posted to
        // the main looper and do not run until it is idled.
        val row = grid(list).let { it.adapter.getView(0, null, it) }
        val end = System.currentTimeMillis() + 10_000
        // Polls every 20 ms for up to 10 seconds. On timeout it goes on anyway, and the later
        // assertions decide.
        while ((pool.value as ThreadPoolExecutor).completedTaskCount < done + answers && System.currentTimeMillis() < end) Thread.sleep(20)
        // Holding serverLock keeps the second card's requests unanswered while the row is rebound
        // to it. The idle then runs the first card's posted results against the rebound row.
        synchronized(serverLock) {
            grid(list).let { it.adapter.getView(1, row, it) }
            shadowOf(Looper.getMainLooper()).idle()
        }
        return row
    }

    private fun tap(list: Fragment, position: Int) {
        // Clicks through the grid with a freshly bound row, then runs the main looper so the
        // listener's work and any activity start take effect.
        grid(list).performItemClick(row(list, position), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun longPress(list: Fragment, position: Int) {
        // Calls the long-click listener directly, because Robolectric views do not long-press from
        // a touch. The !! fails the test if the grid has no listener set.
        grid(list).onItemLongClickListener!!.onItemLongClick(grid(list), row(list, position), position, position.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Marks seasons as favourites of a new site session (what the site's own pages do) and
    // returns that session's cookie.
    private fun siteFavourites(vararg ids: Int): String = ids.fold("") { cookie, id ->
        khttp.post("http://seasonvar.ru/jsonMark.php", data = mapOf("wanttosee" to "true", "id" to id), cookies = mapOf("sv_ac1" to cookie))
            .cookies["sv_ac1"] ?: cookie
    }
}
