/*
 * Drives the movie page under Robolectric against a stub server that is started once per class,
 * checking its tabs, quality grid, translation spinner, watched marks, favourite, history,
 * playback, copy and download, casting and playlist saving. Before each test, setUp clears Glide,
 * the database helper singleton and the stub server, and reloads settings, so no state carries
 * over from an earlier test. Movie JSON comes from the stub server's movie list and reaches the
 * page through its intent factory. open then waits until the pager, the quality grid and the
 * favourite menu item all exist. Turning a quality into a file goes through a hidden WebView that
 * actAsBrowser drives by hand, after which tests read the started intent, the database tables or
 * SeasonState.
 */
package com.obvenia.xakerd.season2hit

import org.robolectric.annotation.Config
import com.bumptech.glide.Glide
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.controller.VideoSourceFinder
import com.obvenia.xakerd.season2hit.fragment.MovieInfoFragment
import com.obvenia.xakerd.season2hit.fragment.MovieUrlFragment
import com.obvenia.xakerd.season2hit.player.MoviePlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.FavoriteMovieQuery
import com.obvenia.xakerd.season2hit.util.HistoryMovieQuery
import com.obvenia.xakerd.season2hit.util.MarkMovieQuery
import com.squareup.picasso.PicassoProvider
import org.evvizo.DLNAActivity
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.json.JSONObject
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

// The movie page (MOV-1 to MOV-5) with its watched marks, favourite and history (FAV-6, FAV-8).
@RunWith(RobolectricTestRunner::class)
class MoviePageTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * The Robolectric application is used as the context for intents, system services and the
     * ctx.database tables that the tests seed and read.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @After
    fun closed() = closePlayers()

    @Before
    fun setUp() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        // Setting the private static instance field to null through reflection makes the next
        // database access build a new helper for this test's application instead of reusing one
        // made in an earlier test.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StubServer.reset()
        // Settings are reloaded from the test preferences before each test, because several tests
        // change preferences and reload them.
        AppSettings.loadPreferences(prefs(), true)
        // Both sort flags are cleared here because the favourite and history tests assert that the
        // page sets them to true.
        AppSettings.isMovieFavoriteSorted = false
        AppSettings.isMovieHistorySorted = false
        // Registers Picasso's content provider by hand, because Robolectric does not start the
        // manifest's providers on its own and Picasso takes its context from that provider.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    // A movie of the app server's list, as the movie lists hand it to the page
    private fun movieData(title: String) =
        JSONObject(khttp.get("${AppSettings.siteUrl}/cdn/new/movies", params = mapOf("query" to title)).text)
            .getJSONArray("data").getJSONObject(0).toString()

    /**
     * setup() runs the activity through create, start and resume. The assertion then fails the
     * test with "page shown" if the three readiness conditions never hold together.
     */
    private fun open(data: String): PageMovieActivity {
        val page = Robolectric.buildActivity(PageMovieActivity::class.java, PageMovieActivity.createIntent(ctx, data)).setup().get()
        assertTrue("page shown", waitUntil {
            // The grid count falls back to 0 while the watch fragment or its view is still
            // missing, so the condition stays false instead of throwing.
            page.findViewById<ViewPager>(R.id.view_pager).adapter != null && (grid(page)?.adapter?.count ?: 0) > 0 &&
                page.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorite) != null
        })
        return page
    }

    /**
     * singleOrNull and the safe calls return null until the MovieUrlFragment is attached and has a
     * view, which lets open poll this method.
     */
    private fun grid(page: PageMovieActivity) =
        page.supportFragmentManager.fragments.filterIsInstance<MovieUrlFragment>().singleOrNull()?.view?.findViewById<GridView>(R.id.grid)

    /**
     * Unlike grid, this throws if the info fragment or its view is absent, so it is only called
     * once the page is shown.
     */
    private fun info(page: PageMovieActivity) = page.supportFragmentManager.fragments.filterIsInstance<MovieInfoFragment>().single().requireView()

    /**
     * Asks the adapter to build a fresh view for each position and reads the label of its button,
     * giving the qualities in grid order, for example 1080, 720, 480.
     */
    private fun names(page: PageMovieActivity) = (0 until grid(page)!!.adapter.count).map {
        grid(page)!!.adapter.getView(it, null, grid(page)!!).findViewById<Button>(R.id.button_url).text.toString()
    }

    /**
     * Kotlin's infix and binds tighter than !=, so this masks out the strike-through bit first and
     * then tests it. A struck label is how the grid shows a watched quality.
     */
    private fun struck(page: PageMovieActivity, i: Int) =
        grid(page)!!.adapter.getView(i, null, grid(page)!!).findViewById<Button>(R.id.button_url).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0

    private fun tabs(page: PageMovieActivity) = page.findViewById<TabLayout>(R.id.tabs).let { t -> (0 until t.tabCount).map { t.getTabAt(it)!!.text.toString() } }

    /**
     * Calls the grid's long-click listener directly for position i, then clicks the item of the
     * resulting dialog whose text equals action. The action must therefore be one of the dialog's
     * item texts.
     */
    private fun longPress(page: PageMovieActivity, i: Int, action: String) {
        val g = grid(page)!!
        g.onItemLongClickListener!!.onItemLongClick(g, null, i, i.toLong())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, items.indexOf(action), 0)
    }

    /**
     * Plays the part of the hidden WebView that VideoSourceFinder opens: the page finishes loading, its
     * script hands the video element's source to the bridge, then runs the script the bridge sends back.
     */
    private fun actAsBrowser() {
        // The WebView lives inside the most recent alert dialog, so the walk starts from that
        // dialog's decor view and expects exactly one WebView.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val web = findAll(dialog.window!!.decorView, WebView::class.java).single()
        val shadow = shadowOf(web)
        // The first URL loaded into the WebView is the movie page whose video source must be
        // found.
        val page = shadow.lastLoadedUrl
        // Signals the end of loading to the WebView client as a real WebView would. The client is
        // expected to answer by loading a script that calls JSBridge.getSrc.
        shadow.webViewClient.onPageFinished(web, page)
        assertTrue(shadow.lastLoadedUrl, "JSBridge.getSrc" in shadow.lastLoadedUrl)
        // Reads the src attribute of the first video tag from the stub page, which is the value
        // the page's script would have passed to the bridge.
        val src = Regex("<video[^>]*src=\"([^\"]+)\"").find(khttp.get(page).text)!!.groupValues[1]
        val bridge = shadow.getJavascriptInterface("JSBridge") as VideoSourceFinder.JsBridge
        bridge.getSrc(src)
        // After getSrc, the finder loads a second script that feeds values to showMyData. That
        // happens asynchronously, so the test waits for it.
        assertTrue(waitUntil { "showMyData" in shadow.lastLoadedUrl })
        val script = shadow.lastLoadedUrl
        // Collects the string argument of every showMyData call written in that script, in order.
        val calls = Regex("showMyData\\(\"([^\"]*)\"\\)").findAll(script).map { it.groupValues[1] }.toList()
        // If the script wraps the calls in a loop of the form "i = a; i < b", they are repeated b
        // minus a times. For example, "i = 0; i < 3" gives 3 rounds, and without a loop they run
        // once.
        val loop = Regex("i = (\\d+); i < (\\d+)").find(script)
        val times = loop?.let { it.groupValues[2].toInt() - it.groupValues[1].toInt() } ?: 1
        repeat(times) { calls.forEach { bridge.showMyData(it) } }
        // The outcome of this wait is not asserted. Callers check the result through the started
        // intent, the clipboard or SeasonState instead.
        waitUntil { !dialog.isShowing }
    }

    /**
     * Reduces each MarkMovie row to movie id, translation id and quality so that tests can compare
     * whole lists of marks.
     */
    private fun marks() = ctx.database.use { select("MarkMovie").exec(MarkMovieQuery) }.map { Triple(it.idMovie, it.translateId, it.quality) }

    @Test
    fun moviePageOpensWithInfoAndWatchTabs() {
        val data = movieData("The Last Flight")
        val page = open(data)
        assertEquals("Последний рейс", page.supportActionBar!!.title)
        assertEquals(listOf("Инфо", "Смотреть"), tabs(page))
        // The grid lists the first translation's qualities from highest to lowest.
        assertEquals(listOf("1080", "720", "480"), names(page))
        // a favourite opens on its qualities when fast access is on
        ctx.database.use { insert("FavoriteMovie", "movieId" to 9001, "translateId" to 0, "data" to data, "name" to "Последний рейс", "original_name" to "The Last Flight") }
        // The inserted row makes movie 9001 a favourite, so a second page opened from the same
        // data puts the watch tab first.
        assertEquals(listOf("Смотреть", "Инфо"), tabs(open(data)))
    }

    @Test
    fun infoTabShowsTitlePosterAndOverview() {
        val page = open(movieData("The Last Flight"))
        val view = info(page)
        assertEquals("Последний рейс", view.findViewById<TextView>(R.id.serverText).text.toString())
        // The overview text arrives after the info tab is shown, so it is polled rather than read
        // at once.
        assertTrue(waitUntil { view.findViewById<TextView>(R.id.infoText).text.startsWith("Пилот грузового самолёта") })
        view.findViewById<View>(R.id.poster).performClick()
        // Clicking the poster starts FullImageActivity and passes the poster address in the extra
        // named urlSerial.
        val poster = shadowOf(page).nextStartedActivity
        assertEquals(FullImageActivity::class.java.name, poster.component!!.className)
        assertEquals("https://appserver.example/api/video_info/poster/movie/The+Last+Flight", poster.getStringExtra("urlSerial"))
        // Also checks that the stub server answers that poster address with status 200.
        assertEquals(200, khttp.get(poster.getStringExtra("urlSerial")!!).statusCode)
    }

    @Test
    fun translationChoiceShowsItsQualitiesAndMarks() {
        // A stored mark for translation 2 at quality 360 is seeded before the page opens, to show
        // that existing marks strike their quality once that translation is chosen.
        ctx.database.use { insert("MarkMovie", "idMovie" to 9001, "translateId" to 2, "qualty" to "360") }
        val page = open(movieData("The Last Flight"))
        // Index 1 selects the second translation. Its qualities load asynchronously, which is why
        // the names are awaited on the next line.
        page.supportFragmentManager.fragments.filterIsInstance<MovieUrlFragment>().single()
            .requireView().findViewById<Spinner>(R.id.translateSpinner).setSelection(1)
        assertTrue(waitUntil { names(page) == listOf("720", "360") })
        // Only position 1, the seeded 360, is struck.
        assertTrue(struck(page, 1) && !struck(page, 0))
        // Choosing a translation also fills SeasonState with that translation's quality addresses
        // and labels, in grid order.
        assertEquals(listOf("http://appserver.example/cdn/video/9001/2/720", "http://appserver.example/cdn/video/9001/2/360"), SeasonState.qualityUrls)
        assertEquals(listOf("720", "360"), SeasonState.movieQualities)
    }

    @Test
    fun tappedQualityIsResolvedToItsFileAndPlayed() {
        val page = open(movieData("The Last Flight"))
        // Position 1 of 1080, 720 and 480 is 720, so the player should receive the 720 file.
        grid(page)!!.performItemClick(null, 1, 1)
        actAsBrowser()
        val player = shadowOf(page).nextStartedActivity
        assertEquals(MoviePlayerActivity::class.java.name, player.component!!.className)
        // The player is given a single address, the file ending in .mp4 that the finder resolved.
        assertEquals(listOf("http://appserver.example/cdn/video/9001/1/720.mp4"), player.getStringArrayExtra("uri_list")!!.toList())
        // Playing a quality records one mark for the movie, translation 1 and quality 720, and one
        // history row.
        assertEquals(listOf(Triple(9001, 1, "720")), marks())
        assertEquals(listOf(9001), ctx.database.use { select("HistoryMovie").exec(HistoryMovieQuery) }.map { it.movieId })
        assertTrue(AppSettings.isMovieHistorySorted)
    }

    // PLY-3: the built-in player plays the quality and keeps where it was left in its mark
    @Test
    fun moviePlayerKeepsThePositionInTheQualitysMark() {
        val page = open(movieData("The Last Flight"))
        grid(page)!!.performItemClick(null, 1, 1)
        actAsBrowser()
        // Starts the player from the intent the page fired, so it plays exactly what the page
        // resolved.
        val player = start(MoviePlayerActivity::class.java, shadowOf(page).nextStartedActivity)
        assertEquals("http://appserver.example/cdn/video/9001/1/720.mp4", uri(exo(player.get())))
        // The seek position is in milliseconds. After destroy, the mark's lastDuration holds it as
        // the text 42000.
        exo(player.get()).seekTo(42000)
        player.pause().stop().destroy()
        assertEquals("42000", rows("MarkMovie").single()["lastDuration"])
    }

    // DLNA-1: a movie without 1080 resolves each quality, and a single one, to its own file
    @Test
    fun aMovieWithoutTheBestQualityResolvesEachQualityToItsOwnFile() {
        // This movie has no 1080 quality, so position 1 in its grid is 480 rather than 720.
        val page = open(movieData("Forest House"))
        assertEquals(listOf("720", "480"), names(page))
        grid(page)!!.performItemClick(null, 1, 1)
        actAsBrowser()
        assertEquals(listOf("http://appserver.example/cdn/video/9002/1/480.mp4"), shadowOf(page).nextStartedActivity.getStringArrayExtra("uri_list")!!.toList())
        // Casting runs a second resolution round, this time for every quality instead of only the
        // tapped one.
        page.findViewById<View>(ViewIds.dlnaButton).performClick()
        actAsBrowser()
        assertEquals(DLNAActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // Each quality, 720 and 480, ends up with its own file address in SeasonState.
        assertEquals(listOf("720", "480").map { "http://appserver.example/cdn/video/9002/1/$it.mp4" }, SeasonState.qualityUrls)
    }

    @Test
    fun qualityActionsCopyAndDownload() {
        val page = open(movieData("The Last Flight"))
        // Position 2 is 480. Copying resolves that file and puts it on the clipboard.
        longPress(page, 2, "Копировать ссылку")
        actAsBrowser()
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertEquals("http://appserver.example/cdn/video/9001/1/480.mp4", clip)
        assertEquals("Скопированно в буфер обмена", ShadowToast.getTextOfLatestToast())

        // Position 0 is 1080. Downloading opens a chooser that wraps an intent whose data is the
        // resolved file.
        longPress(page, 0, "Скачать")
        actAsBrowser()
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("http://appserver.example/cdn/video/9001/1/1080.mp4", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
        // Only the 1080 mark exists afterwards, so copying the link recorded no mark while
        // downloading did, and history gained one row.
        assertEquals(listOf(Triple(9001, 1, "1080")), marks())
        assertEquals(1, ctx.database.use { select("HistoryMovie").exec(HistoryMovieQuery) }.size)
    }

    @Test
    fun watchedMarkOfAQualityToggles() {
        val page = open(movieData("The Last Flight"))
        // The same menu action is used twice: the first adds the mark and strikes the label, the
        // second removes both.
        longPress(page, 1, "Отметить как просмотренное")
        assertEquals(listOf(Triple(9001, 1, "720")), marks())
        assertTrue(struck(page, 1))
        longPress(page, 1, "Отметить как просмотренное")
        assertEquals(emptyList<Triple<Int, Int, String>>(), marks())
        assertTrue(!struck(page, 1))
    }

    @Test
    fun movieFavouriteFromTheMenuAndTheInfoButton() {
        // The preference is committed and reloaded before the page is built, so the page sees it
        // when it is created.
        prefs().edit().putBoolean("additional_buttons", true).commit()
        AppSettings.loadPreferences(prefs(), true)
        val page = open(movieData("Forest House"))
        // The toolbar's favourite action adds the movie, shows the added toast and sets the
        // favourite sort flag.
        page.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_favorite, 0)
        assertEquals(ctx.getString(R.string.added_to_favorite), ShadowToast.getTextOfLatestToast())
        val favorite = ctx.database.use { select("FavoriteMovie").exec(FavoriteMovieQuery) }.single()
        assertEquals(listOf(9002, "Лесной дом", "Forest House"), listOf(favorite.movieId, favorite.name, favorite.originalName))
        assertTrue(AppSettings.isMovieFavoriteSorted)

        // On the info tab, the close button removes the favourite again and leaves the
        // FavoriteMovie table empty.
        info(page).findViewById<View>(R.id.closeButton).performClick()
        assertEquals(ctx.getString(R.string.delete_from_favorite), ShadowToast.getTextOfLatestToast())
        assertEquals(0, ctx.database.use { select("FavoriteMovie").exec(FavoriteMovieQuery) }.size)
    }

    // ---- rules and error paths ----

    @Test
    fun movieUnknownToTheInfoServiceShowsNoOverviewOrTranslations() {
        // The page is built directly from minimal JSON with one translation and one quality, and
        // the test waits only for the info fragment's view, not for the full readiness conditions
        // of open.
        val page = Robolectric.buildActivity(PageMovieActivity::class.java,
            PageMovieActivity.createIntent(ctx, """{"id": 1, "orig_title": "Nobody Knows", "ru_title": "Никто не знает", "media":
                [{"translation": {"id": 1, "short_title": "Дубляж"}, "qualities": [{"resolution": 720, "url": "//appserver.example/cdn/video/1/1/720"}]}]}""")).setup().get()
        assertTrue(waitUntil { page.supportFragmentManager.fragments.filterIsInstance<MovieInfoFragment>().singleOrNull()?.view != null })
        val view = info(page)
        // With no answer from the info service, the label stays empty and the overview gets no
        // background.
        assertTrue(waitUntil { view.findViewById<TextView>(R.id.labelText).text.isEmpty() })
        assertEquals(null, view.findViewById<TextView>(R.id.infoText).background)
    }

    @Test
    fun castButtonResolvesEveryQualityBeforeTheRendererList() {
        val page = open(movieData("The Last Flight"))
        // The cast button on the info tab resolves all three qualities before opening the DLNA
        // renderer screen.
        info(page).findViewById<View>(R.id.dlnaButton).performClick()
        actAsBrowser()
        assertEquals(listOf(1080, 720, 480).map { "http://appserver.example/cdn/video/9001/1/$it.mp4" }, SeasonState.qualityUrls)
        // The flag set here records that the casting session is for a movie.
        assertTrue(SeasonState.isMovieSelected)
        assertEquals("org.evvizo.DLNAActivity", shadowOf(page).nextStartedActivity.component!!.className)
    }

    @Test
    fun moviePlaylistIsSavedWithItsQualities() {
        // Storage permissions are granted first, because saving writes the playlist file to
        // external storage.
        shadowOf(ctx).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.GET_ACCOUNTS)
        val page = open(movieData("The Last Flight"))
        info(page).findViewById<View>(R.id.saveButton).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.string_playlist_create_success) })
        // The playlist is written to movie_playlist.m3u in the Season2Hit folder of external
        // storage.
        val text = java.io.File(android.os.Environment.getExternalStorageDirectory(), "Season2Hit/movie_playlist.m3u").readText()
        // Only the part before the 720 entry is compared: the M3U header, then the 1080 entry with
        // its quality prefix and the quality address without the file suffix.
        assertEquals("#EXTM3U\n#EXTINF:-1,(1080p) Последний рейс\nhttp://appserver.example/cdn/video/9001/1/1080\n", text.substringBefore("#EXTINF:-1,(720p)"))
    }

    /**
     * Walks the tree depth first, parent before children, and collects every view that is an
     * instance of cls. actAsBrowser uses it to find the WebView inside a dialog.
     */
    private fun <T : View> findAll(root: View, cls: Class<T>): List<T> {
        val out = mutableListOf<T>()
        fun walk(v: View) {
            if (cls.isInstance(v)) out += cls.cast(v)!!
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return out
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun zoomedInfoTabSizesItsTextOnce() {
        // zoom_mode is set to 1 and the settings are reloaded before the page opens, so the info
        // tab applies the zoom when it builds its views.
        prefs().edit().putInt("zoom_mode", 1).commit()
        AppSettings.loadPreferences(prefs(), true)
        val view = info(open(movieData("The Last Flight")))
        // 8 dp at density 2, zoomed 1.5 times and rounded: 24.5 pixels
        assertEquals(24.5f, view.findViewById<TextView>(R.id.description).textSize, 0.01f)
    }
}
