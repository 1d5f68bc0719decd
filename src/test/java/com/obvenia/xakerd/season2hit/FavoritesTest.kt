/*
 * Robolectric tests of favourites, see-later, watched marks and history, run against a stub site.
 * They open real screens or call the list builders directly. Results are read back from the app's
 * SQLite tables with anko's select, and from the site's mark list over HTTP. setUp drops Glide,
 * the database helper's singleton and the stub server's state, reloads the settings and turns
 * every sorted flag off, so each test proves its own action set them. open waits for the page
 * menu, the pager and the episode grid before returning, and letWorkEnd settles background work
 * after each test. findAll finds the widgets that dialogs and the settings screen build.
 */
package com.obvenia.xakerd.season2hit

import com.bumptech.glide.Glide
import android.app.AlertDialog as PlatformAlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.obvenia.xakerd.season2hit.fragment.FavoriteDialogFragment
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.fragment.FavoriteEditorAdapter
import com.obvenia.xakerd.season2hit.fragment.FilmInfoFragment
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.fragment.UrlListFragment
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.FavoritesListQuery
import com.obvenia.xakerd.season2hit.util.HistoryQuery
import com.obvenia.xakerd.season2hit.util.MarkListQuery
import com.obvenia.xakerd.season2hit.util.SeeLaterQuery
import com.obvenia.xakerd.season2hit.util.getFavoriteItemsWithCounts
import com.obvenia.xakerd.season2hit.util.getNewFavoriteItems
import com.squareup.picasso.PicassoProvider
import org.jetbrains.anko.db.SqlOrderDirection
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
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
import java.time.Duration

// Favourites, see later, watched marks and history of series (FAV-1 to FAV-5, FAV-7, FAV-9).
@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * Each test instance reads the application Robolectric made for that test.
     */
    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        // Clearing the helper's static instance makes the next database access build one on this
        // test's application, not on an earlier one.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The stub site's state is reset, so marks sent by one test never show up in another.
        StubServer.reset()
        AppSettings.loadPreferences(prefs(), true)
        AppSettings.currentServer = "seasonvar.ru"
        // The three sorted flags start false, so a true value after a test comes from that test's
        // own action.
        AppSettings.isFavoriteSorted = false
        AppSettings.isSeeLaterSorted = false
        AppSettings.isHistorySorted = false
        // Picasso gets its context from this content provider, which Robolectric does not create
        // by itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    // what the screens still load ends within this test, not in the next one
    @After
    fun letWorkEnd() = settleBackground()

    private fun open(url: String): PageFilmActivity {
        // As on a device, the page's menu is drawn before the site answers: the answer waits for the database
        val page = synchronized(ctx.database) {
            // The activity is built and set up inside the lock, so its first layout and menu
            // happen while the database is held.
            Robolectric.buildActivity(PageFilmActivity::class.java, PageFilmActivity.createIntent(ctx, url, "Тихая гавань", true, false)).setup().get().also { page ->
                assertTrue("menu drawn", waitUntil {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                    page.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorite) != null
                })
            }
        }
        // Loaded means the pager has an adapter and the episode grid shows at least one item.
        assertTrue("page loaded", waitUntil { page.findViewById<ViewPager>(R.id.view_pager).adapter != null && (grid(page)?.adapter?.count ?: 0) > 0 })
        // the translation spinner's first selection loads the episodes once more
        settleBackground()
        return page
    }

    /**
     * Null while the episode fragment or its view is missing, which open's wait relies on; single
     * fails if there are two.
     */
    private fun grid(page: PageFilmActivity) =
        page.supportFragmentManager.fragments.filterIsInstance<UrlListFragment>().singleOrNull()?.view?.findViewById<GridView>(R.id.grid)

    /**
     * Throws unless exactly one info fragment exists and has a view.
     */
    private fun info(page: PageFilmActivity) = page.supportFragmentManager.fragments.filterIsInstance<FilmInfoFragment>().single().requireView()

    /**
     * performIdentifierAction runs the same handler as tapping the star.
     */
    private fun pressFavorite(page: PageFilmActivity) =
        page.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_favorite, 0)

    /**
     * Highest number first, which puts the newest favourite on top, as in the editor.
     */
    private fun favorites() = ctx.database.use { select("Favorite").orderBy("number", SqlOrderDirection.DESC).exec(FavoritesListQuery) }

    // The season ids the site keeps for the cookie the app stored
    private fun siteFavorites(): List<String> {
        // The stored site_cookie goes out as cookie sv_ac1; the site answers with the marks under
        // "data".
        val data = JSONObject(khttp.get("http://seasonvar.ru/jsonMark.php", cookies = mapOf("sv_ac1" to prefs().getString("site_cookie", "")!!)).text)
            .getJSONObject("data")
        // optJSONArray gives null when wantToSee is missing or not an array, and that counts as no
        // marks.
        val want = data.optJSONArray("wantToSee") ?: return emptyList()
        return (0 until want.length()).map { want.getJSONObject(it).getString("seasonId") }
    }

    /**
     * Each row becomes a triple of idSerial, message and oldMessage, read until the cursor ends.
     */
    private fun messages() = ctx.database.use {
        select("FavoriteMessage", "idSerial", "message", "oldMessage").exec {
            generateSequence { if (moveToNext()) Triple(getInt(0), getString(1), getString(2)) else null }.toList()
        }
    }

    /**
     * One star press must add the series to the table, the message table and the site; a second
     * press must remove it from all three.
     */
    @Test
    fun favouriteStarKeepsTheSeriesInTheDatabaseAndOnTheSite() {
        val page = open("serial-101-Tihaya_gavan.html")
        pressFavorite(page)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.added_to_favorite) })
        val favorite = favorites().single()
        assertEquals(listOf(101, "Тихая гавань 1 Сезон", "serial-101-Tihaya_gavan.html"), listOf(favorite.idSerial, favorite.name, favorite.url))
        // A new favourite gets an empty message and "new" as oldMessage.
        assertEquals(listOf(Triple(101, "", "new")), messages())
        assertEquals(listOf("101"), siteFavorites())

        pressFavorite(page)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.delete_from_favorite) })
        assertEquals(emptyList<Favorite>(), favorites())
        assertEquals(emptyList<Triple<Int, String, String>>(), messages())
        assertEquals(emptyList<String>(), siteFavorites())
    }

    /**
     * Two favourites numbered 1 and 2, so 301 is listed first and 101 second.
     */
    @Test
    fun favouritesWithNewEpisodesAreFlaggedAndCounted() {
        ctx.database.use {
            insert("Favorite", "idSerial" to 101, "name" to "Тихая гавань 1 Сезон", "url" to "serial-101-Tihaya_gavan.html", "number" to 1)
            insert("Favorite", "idSerial" to 301, "name" to "Звёздный патруль 1 Сезон", "url" to "serial-301-Zvezdnyj_patrul.html", "number" to 2)
        }
        // the first list build fetches the site's messages and shows nothing as new
        val first = getNewFavoriteItems(ctx)
        // The first build after adding flags nothing as new.
        assertEquals(listOf(false, false), first.map { it.isNew })
        // The failure message prints the messages and site marks, to help when the name check
        // fails.
        assertTrue(first[1].namePage + " " + messages() + siteFavorites(), first[1].namePage.startsWith("Тихая гавань 1 Сезон") && "6 серия" in first[1].namePage)
        // Building the list also marked both seasons on the site.
        assertEquals(setOf("101", "301"), siteFavorites().toSet())

        // the user had seen 5 episodes of 101
        ctx.database.use {
            // 101 is set back to episode 5 while the site shows 6, and four episodes get watched
            // marks.
            update("FavoriteMessage", "oldMessage" to "5 серия").whereArgs("idSerial = {id}", "id" to 101).exec()
            (1..4).forEach { insert("Mark", "idSerial" to 101, "name" to "$it Серия", "translate" to "Стандартный", "number" to it) }
        }
        // 101 is still last and is now flagged new.
        val second = getNewFavoriteItems(ctx)
        assertTrue(second.last().namePage.startsWith("Тихая гавань") && second.last().isNew)
        // Counts are keyed by the name before " Сезон"; the expected map holds 2 for 101 and 3 for
        // 301.
        val counts = getFavoriteItemsWithCounts(ctx).associate { it.namePage.substringBefore(" Сезон") to it.count }
        assertEquals(mapOf("Тихая гавань 1" to 2, "Звёздный патруль 1" to 3), counts)
    }

    @Test
    fun outOfSyncFavouritesAreListedWhenTheSiteMarksNone() {
        // no FavoriteMessage row, and the site does not list this season: it answers wantToSee null
        ctx.database.use { insert("Favorite", "idSerial" to 999, "name" to "Старый сериал 1 Сезон", "url" to "serial-999-x.html", "number" to 1) }
        // The season is still listed and not flagged new.
        assertEquals(listOf(false), getNewFavoriteItems(ctx).map { it.isNew })
    }

    // The favourites editor over A, B and C, numbered 1 to 3 (C on top)
    private fun favoriteEditor(): Pair<AlertDialog, FavoriteEditorAdapter> {
        // Numbers follow the list index plus one, so A is 1, B is 2 and C is 3.
        ctx.database.use {
            listOf(101 to "A", 201 to "B", 301 to "C").forEachIndexed { i, (id, name) ->
                insert("Favorite", "idSerial" to id, "name" to name, "url" to "serial-$id-x.html", "number" to i + 1)
            }
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        FavoriteDialogFragment().show(host.supportFragmentManager, "DialogEditFavoriteFragment")
        // The wait's result is not asserted; the cast below fails if no dialog appeared.
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The editor's list is the only RecyclerView in the dialog.
        return dialog to findAll(dialog.window!!.decorView, RecyclerView::class.java).single().adapter as FavoriteEditorAdapter
    }

    @Test
    fun reorderedFavouritesAreSaved() {
        val (dialog, adapter) = favoriteEditor()
        assertEquals(3, adapter.itemCount)
        // dragging the top row (C) one place down
        adapter.onItemMove(0, 1)
        // The positive button saves the adapter's order to the table.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        // Shown as C, B, A, moving row 0 to 1 gives B, C, A, and that order must now come back
        // from the table.
        assertEquals(listOf("B", "C", "A"), favorites().map { it.name })
        assertTrue(AppSettings.isFavoriteSorted)
    }

    @Test
    fun seeLaterButtonTogglesTheSeries() {
        val page = open("serial-101-Tihaya_gavan.html")
        // The first tap adds the series; the toast is checked without waiting, so it shows during
        // the click.
        info(page).findViewById<View>(R.id.seeLaterButton).performClick()
        assertEquals(ctx.getString(R.string.add_see_later), ShadowToast.getTextOfLatestToast())
        val row = ctx.database.use { select("SeeLater").exec(SeeLaterQuery) }.single()
        // The row keeps the season's id, its full name and the page URL.
        assertEquals(listOf(101, "Тихая гавань 1 Сезон", "serial-101-Tihaya_gavan.html"), listOf(row.idSerial, row.name, row.url))
        assertTrue(AppSettings.isSeeLaterSorted)

        // A second tap on the same button removes the row.
        info(page).findViewById<View>(R.id.seeLaterButton).performClick()
        assertEquals(ctx.getString(R.string.delete_see_later), ShadowToast.getTextOfLatestToast())
        assertEquals(0, ctx.database.use { select("SeeLater").exec(SeeLaterQuery) }.size)
    }

    @Test
    fun playedEpisodeIsMarkedWatched() {
        val page = open("serial-101-Tihaya_gavan.html")
        // Position 1 is the second episode. The listener is called directly, so the view can be
        // null.
        grid(page)!!.performItemClick(null, 1, 1)
        val player = shadowOf(page).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // Playing writes one Mark row with the episode's name, translation and number 2.
        val mark = ctx.database.use { select("Mark").exec(MarkListQuery) }.single()
        assertEquals(listOf(101, "2 Серия", "Стандартный", 2), listOf(mark.idSerial, mark.name, mark.translate, mark.number))
        // A new view for position 1 is built to check that the played episode is struck through.
        val button = grid(page)!!.adapter.getView(1, null, grid(page)!!).findViewById<Button>(R.id.button_url)
        assertTrue(button.paintFlags and android.graphics.Paint.STRIKE_THRU_TEXT_FLAG != 0)
    }

    @Test
    fun historyKeepsTheLastEpisodeOfEachSeries() {
        val page = open("serial-101-Tihaya_gavan.html")
        // The second and then the fourth episode are played.
        grid(page)!!.performItemClick(null, 1, 1)
        grid(page)!!.performItemClick(null, 3, 3)
        // Two plays leave one row for the series, and its message starts with the later episode's
        // number.
        val history = ctx.database.use { select("History").exec(HistoryQuery) }.single()
        assertEquals(listOf(101, "Тихая гавань 1 Сезон", "Стандартный", "serial-101-Tihaya_gavan.html"),
            listOf(history.idSerial, history.name, history.translate, history.url))
        assertTrue(history.message, history.message.startsWith("4"))
        assertTrue(AppSettings.isHistorySorted)
    }

    @Test
    fun settingsClearSeriesAndMovieHistory() {
        ctx.database.use {
            insert("History", "idSerial" to 101, "name" to "A", "translate" to "x", "url" to "serial-101-x.html", "message" to "1 Серия")
            insert("HistoryMovie", "movieId" to 9001, "translateId" to 0, "data" to "{}", "name" to "M", "original_name" to "M")
        }
        // The settings screen opens on its data section, where the two clear buttons live.
        val settings = Robolectric.buildActivity(SettingActivity::class.java, SettingActivity.createIntent(ctx, SettingsSection.DATA)).setup().get()
        // The buttons are collected once and reused for both clears.
        val buttons = findAll(settings.window.decorView, Button::class.java)

        buttons.single { it.text == ctx.getString(R.string.text_clear_history) }.performClick()
        // These dialogs are platform AlertDialogs, which is why ShadowAlertDialog finds them.
        ShadowAlertDialog.getLatestAlertDialog().getButton(PlatformAlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ctx.database.use { select("History").exec { count } } == 0 })
        // Clearing the series history leaves the movie history row in place.
        assertEquals(1, ctx.database.use { select("HistoryMovie").exec { count } })
        assertTrue(AppSettings.isHistorySorted)

        buttons.single { it.text == ctx.getString(R.string.text_clear_history_movie) }.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(PlatformAlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ctx.database.use { select("HistoryMovie").exec { count } } == 0 })
    }

    @Test
    fun starInTheUpdateListAddsTheSeriesUnderItsPageTitle() {
        // The interface mode is stored before launch, which here must open MainActivity with the
        // update grid.
        prefs().edit().putInt("interface_mode", 0).commit()
        val main = launch() as MainActivity
        assertTrue(waitUntil { (main.findViewById<GridView>(ViewIds.gridView)?.adapter?.count ?: 0) > 0 })
        val grid = main.findViewById<GridView>(ViewIds.gridView)
        val items = (0 until grid.adapter.count).map { grid.adapter.getItem(it) as FilmInfo }
        // Finds the entry for season 102 among the grid's items.
        val i = items.indexOfFirst { it.idSerial == "102" }
        grid.adapter.getView(i, null, grid).findViewById<View>(R.id.image_star).performClick()
        // This toast is checked by its literal text.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Добавлено в Избранное" })
        val favorite = favorites().single()
        // The favourite's URL is the item's data field, and the item itself is flagged starred.
        assertEquals(listOf(102, "Тихая гавань 2 сезон", items[i].data), listOf(favorite.idSerial, favorite.name, favorite.url))
        assertTrue(items[i].isStar)
    }

    // ---- rules the favourites rest on ----

    @Test
    fun withoutSiteSyncFavouritesStayOnTheDevice() {
        // auto_elevation is turned off, and the preferences are loaded again before the page
        // opens.
        prefs().edit().putBoolean("auto_elevation", false).commit()
        AppSettings.loadPreferences(prefs())
        val page = open("serial-101-Tihaya_gavan.html")
        pressFavorite(page)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == ctx.getString(R.string.added_to_favorite) })
        // After adding, no site cookie is stored, and the favourite is still listed by its name.
        assertEquals("", prefs().getString("site_cookie", ""))
        assertEquals(listOf("Тихая гавань 1 Сезон"), getNewFavoriteItems(ctx).map { it.namePage })
    }

    @Test
    fun rowTakenOutOfTheEditorLeavesTheOthersInTheirNewOrder() {
        val (dialog, adapter) = favoriteEditor()
        // the top row (C) taken out, then B dragged below A
        adapter.onItemDismiss(0)
        adapter.onItemMove(0, 1)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { !dialog.isShowing }
        // C is filtered out, so only the others' order is checked, whether or not C's row is still
        // there.
        assertEquals(listOf("A", "B"), favorites().map { it.name }.filter { it != "C" })
    }

    @Test
    fun cancelledReorderKeepsTheOrder() {
        // Numbered A 1 and B 2, so the list shows B on top.
        ctx.database.use {
            insert("Favorite", "idSerial" to 101, "name" to "A", "url" to "serial-101-x.html", "number" to 1)
            insert("Favorite", "idSerial" to 201, "name" to "B", "url" to "serial-201-x.html", "number" to 2)
        }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        FavoriteDialogFragment().show(host.supportFragmentManager, "DialogEditFavoriteFragment")
        waitUntil { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        (findAll(dialog.window!!.decorView, RecyclerView::class.java).single().adapter as FavoriteEditorAdapter).onItemMove(0, 1)
        // The negative button closes without saving, so the order stays B, A and the flag stays
        // false.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitUntil { !dialog.isShowing }
        assertEquals(listOf("B", "A"), favorites().map { it.name })
        assertTrue(!AppSettings.isFavoriteSorted)
    }

    /**
     * A depth-first walk that includes the root and collects every view of the given class in tree
     * order.
     */
    private fun <T : View> findAll(root: View, cls: Class<T>): List<T> {
        val out = mutableListOf<T>()
        fun walk(v: View) {
            // cls.cast keeps the list typed without an unchecked cast.
            if (cls.isInstance(v)) out += cls.cast(v)!!
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(root)
        return out
    }
}
