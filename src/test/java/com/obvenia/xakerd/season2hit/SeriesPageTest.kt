package com.obvenia.xakerd.season2hit

import org.robolectric.annotation.Config
import com.bumptech.glide.Glide
import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Paint
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.fragment.FilmInfoFragment
import com.obvenia.xakerd.season2hit.fragment.UrlListFragment
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.FavoritesListQuery
import com.obvenia.xakerd.season2hit.util.HistoryQuery
import com.obvenia.xakerd.season2hit.util.MarkListQuery
import com.squareup.picasso.PicassoProvider
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.time.Duration

// The series page (SER-1 to SER-11) as the lists open it, against the stand-in site.
@RunWith(RobolectricTestRunner::class)
class SeriesPageTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    private val ctx = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StubServer.reset()
        AppSettings.loadPreferences(prefs(), true)
        // the site host the start screens pick after the update check
        AppSettings.currentServer = "seasonvar.ru"
        AppSettings.isFavoriteSorted = false
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    // Opened as the update lists and the TV rows open a page: createIntent(ctx, data, title, true, item.isNew)
    private fun start(url: String, name: String, isNew: Boolean = false) =
        startPage(PageFilmActivity.createIntent(ctx, url, name, true, isNew))

    // As on a device, the page's menu is drawn before the site answers: the answer waits for the database
    private fun startPage(intent: Intent): PageFilmActivity = synchronized(ctx.database) {
        Robolectric.buildActivity(PageFilmActivity::class.java, intent).setup().get().also { page ->
            assertTrue("menu drawn", waitUntil {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                page.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorite) != null
            })
        }
    }

    // A choice in the translation list, delivered as the spinner delivers it with its item view
    private fun chooseTranslation(page: PageFilmActivity, i: Int) {
        val spinner = page.supportFragmentManager.fragments.filterIsInstance<UrlListFragment>().single().requireView().findViewById<Spinner>(R.id.translateSpinner)
        spinner.onItemSelectedListener!!.onItemSelected(spinner, spinner.adapter.getView(i, null, spinner), i, i.toLong())
    }

    private fun open(url: String, name: String, isNew: Boolean = false): PageFilmActivity {
        val page = start(url, name, isNew)
        assertTrue("page loaded", waitUntil { page.findViewById<ViewPager>(R.id.view_pager).adapter != null && (grid(page)?.adapter?.count ?: 0) > 0 })
        // the translation spinner's first selection loads the episodes once more
        settleBackground()
        return page
    }

    private fun info(page: PageFilmActivity) = page.supportFragmentManager.fragments.filterIsInstance<FilmInfoFragment>().single().requireView()

    private fun grid(page: PageFilmActivity) =
        page.supportFragmentManager.fragments.filterIsInstance<UrlListFragment>().singleOrNull()?.view?.findViewById<GridView>(R.id.grid)

    private fun episode(page: PageFilmActivity, i: Int) =
        grid(page)!!.adapter.getView(i, null, grid(page)!!).findViewById<Button>(R.id.button_url)

    private fun longPress(page: PageFilmActivity, i: Int, action: String) {
        val g = grid(page)!!
        g.onItemLongClickListener!!.onItemLongClick(g, null, i, i.toLong())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
        dialog.listView.performItemClick(null, items.indexOf(action), 0)
    }

    private fun toast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    private fun favorites() = ctx.database.use { select("Favorite").exec(FavoritesListQuery) }

    private fun marks() = ctx.database.use { select("Mark").exec(MarkListQuery) }.map { it.name }.toSet()

    private fun favorite(id: Int, url: String) = ctx.database.use {
        insert("Favorite", "idSerial" to id, "name" to "Тихая гавань 1 Сезон", "url" to url, "number" to 1)
        insert("FavoriteMessage", "idSerial" to id, "message" to "6 серия", "oldMessage" to "5 серия")
    }

    private fun oldMessage(id: Int) = ctx.database.use {
        select("FavoriteMessage", "oldMessage").whereArgs("idSerial = {id}", "id" to id).exec { moveToFirst(); getString(0) }
    }

    @Test
    fun seriesPageLoadsWithInfoAndEpisodeTabs() {
        favorite(101, "serial-101-Tihaya_gavan.html")
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань 1 сезон")
        val tabs = page.findViewById<TabLayout>(R.id.tabs)
        // a favourite opens on its episodes when fast access is on
        assertEquals(listOf("Серии", "Инфо"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("Тихая гавань", page.supportActionBar!!.title)
        assertEquals(6, grid(page)!!.adapter.count)
        assertTrue(episode(page, 0).text.toString(), episode(page, 0).text.endsWith("(SD,HD)"))
    }

    @Test
    fun movedSeriesIsFoundAgainByItsName() {
        favorite(101, "serial-101-Staroe_imya.html")
        val page = start("serial-101-Staroe_imya.html", "Тихая гавань")
        assertTrue(waitUntil { page.isFinishing })
        assertEquals(ctx.getString(R.string.url_is_update), ShadowToast.getTextOfLatestToast())
        assertEquals("serial-101-Tihaya_gavan.html", favorites().single().url)
        assertTrue(AppSettings.isFavoriteSorted)
    }

    // the site finds 101 for the name; its address holds "10" but is another series
    @Test
    fun movedSeriesIsNotTakenForOneWhoseIdHoldsItsId() {
        favorite(10, "serial-10-Staroe_imya.html")
        val page = start("serial-10-Staroe_imya.html", "Тихая гавань")
        assertTrue(waitUntil(60) { page.isFinishing })
        assertEquals(ctx.getString(R.string.text_try_later), ShadowToast.getTextOfLatestToast())
        assertEquals("serial-10-Staroe_imya.html", favorites().single().url)
    }

    @Test
    fun infoTabDescribesTheSeason() {
        val view = info(open("serial-101-Tihaya_gavan.html", "Тихая гавань"))
        val description = view.findViewById<TextView>(R.id.description).text.toString()
        listOf("Смотритель маяка", "В ролях: Анна Берг, Джон Хейл", "Теги: маяк, расследование", "Новая серия 14 июня").forEach {
            assertTrue(description, it in description)
        }
        assertTrue(view.findViewById<TextView>(R.id.infoText).text.startsWith("Quiet Harbor / 2019"))
        assertEquals("Тихая гавань 1 Сезон", view.findViewById<TextView>(R.id.serverText).text.toString())
        val seasons = view.findViewById<LinearLayout>(R.id.horizontalSeasons)
        assertEquals(listOf("Сезон 1", "Сезон 2"), (0 until seasons.childCount).map { (seasons.getChildAt(it) as Button).text.toString() })
    }

    @Test
    fun infoTabMadeAgainShowsItsSeasonsOnce() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        val info = page.supportFragmentManager.fragments.filterIsInstance<FilmInfoFragment>().single()
        // the tab's view is taken away and made again, as the pager does far from it
        page.supportFragmentManager.beginTransaction().detach(info).commitNow()
        page.supportFragmentManager.beginTransaction().attach(info).commitNow()
        val seasons = info.requireView().findViewById<LinearLayout>(R.id.horizontalSeasons)
        assertEquals(listOf("Сезон 1", "Сезон 2"), (0 until seasons.childCount).map { (seasons.getChildAt(it) as Button).text.toString() })
    }

    @Test
    @Config(qualifiers = "xhdpi")
    fun zoomedInfoTabSizesItsTextOnce() {
        prefs().edit().putInt("zoom_mode", 1).commit()
        AppSettings.loadPreferences(prefs(), true)
        val view = info(open("serial-101-Tihaya_gavan.html", "Тихая гавань"))
        // 8 dp at density 2, zoomed 1.5 times and rounded: 24.5 pixels
        assertEquals(24.5f, view.findViewById<TextView>(R.id.description).textSize, 0.01f)
    }

    @Test
    fun seasonButtonOpensThatSeasonInsteadOfThisPage() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        (info(page).findViewById<LinearLayout>(R.id.horizontalSeasons).getChildAt(1) as Button).performClick()
        assertTrue(page.isFinishing)
        val next = shadowOf(page).nextStartedActivity
        assertEquals("serial-102-Tihaya_gavan-2-season.html", Gson().fromJson(next.getStringExtra("seasonInfo"), SeasonInfo::class.java).urlSerial)
        val second = startPage(next)
        assertTrue(waitUntil { (grid(second)?.adapter?.count ?: 0) == 4 })
        assertEquals("Тихая гавань", second.supportActionBar!!.title)
        assertEquals("Тихая гавань 2 Сезон", info(second).findViewById<TextView>(R.id.serverText).text.toString())
    }

    @Test
    fun descriptionSiteLinkAndShare() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        val view = info(page)
        view.findViewById<View>(R.id.description).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("Смотритель маяка"))
        dialog.dismiss()

        view.findViewById<View>(R.id.serverText).performClick()
        assertEquals(Uri.parse("http://seasonvar.ru/serial-101-Tihaya_gavan.html"), shadowOf(page).nextStartedActivity.data)

        view.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val text = send.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, "Тихая гавань 1 Сезон" in text && "serial-101-Tihaya_gavan.html" in text)
    }

    @Test
    fun coverOpensFullScreen() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        info(page).findViewById<View>(R.id.poster).performClick()
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(FullImageActivity::class.java.name, intent.component!!.className)
        assertEquals("101", intent.getStringExtra("idSerial"))
        Robolectric.buildActivity(FullImageActivity::class.java, intent).setup()
        // the large cover it asks the cover host for
        assertEquals(200, khttp.get("http://cdn.seasonvar.ru/oblojka/large/101.jpg").statusCode)
    }

    @Test
    fun fullScreenCoverLeavesNoLoaderRunning() {
        val before = picassoLoaders()
        repeat(3) {
            Robolectric.buildActivity(FullImageActivity::class.java, FullImageActivity.newIntentWithIdSerial(ctx, "101")).setup().destroy()
        }
        // the screen's loaders end with it; the app's shared one may have started meanwhile
        assertTrue(waitUntil { picassoLoaders() <= before + 1 })
    }

    @Test
    fun episodesShowWhatWasWatched() {
        ctx.database.use { insert("Mark", "idSerial" to 101, "name" to "2 Серия", "translate" to "Стандартный", "number" to 2) }
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        assertTrue(waitUntil { episode(page, 1).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0 })
        assertEquals(0, episode(page, 0).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
    }

    @Test
    fun otherTranslationReloadsTheEpisodesAndIsRemembered() {
        ctx.database.use { insert("Favorite", "idSerial" to 102, "name" to "Тихая гавань 2 Сезон", "url" to "serial-102-Tihaya_gavan-2-season.html", "number" to 1) }
        val page = open("serial-102-Tihaya_gavan-2-season.html", "Тихая гавань")
        assertEquals(4, grid(page)!!.adapter.count)
        chooseTranslation(page, 1)
        assertTrue(waitUntil { grid(page)!!.adapter.count == 5 })
        assertEquals("Субтитры", favorites().single().translate)
    }

    @Test
    fun episodeActionsCopyMarkDownloadAndClearTheMarks() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        longPress(page, 2, "Скопировать ссылку")
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.endsWith("hd_s101t0e3.mp4"))
        assertEquals("Скопировано в буфер обмена", ShadowToast.getTextOfLatestToast())

        longPress(page, 2, "Отметить просмотр")
        assertEquals(setOf("3 Серия"), marks())
        longPress(page, 2, "Отметить просмотр")
        assertEquals(emptySet<String>(), marks())

        longPress(page, 4, "Скачать")
        val chooser = shadowOf(page).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("video/mp4", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(setOf("5 Серия"), marks())
        assertEquals(101, ctx.database.use { select("History").exec(HistoryQuery) }.single().idSerial)

        longPress(page, 0, "Снять все отметки")
        assertEquals(emptySet<String>(), marks())
    }

    @Test
    fun episodesPlayedInMxPlayerAreMarked() {
        prefs().edit().putInt("player", 2).commit()
        AppSettings.loadPreferences(prefs())
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.mxtech.videoplayer.pro"
            applicationInfo = ApplicationInfo().apply { packageName = "com.mxtech.videoplayer.pro" }
        })
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        grid(page)!!.performItemClick(null, 0, 0)
        val started = shadowOf(page).nextStartedActivityForResult
        @Suppress("DEPRECATION")
        val played = started.intent.getParcelableArrayExtra("video_list")!!.map { it.toString() }
        assertEquals(6, played.size)
        // the player reports the fourth episode as the last one played
        shadowOf(page).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.parse(played[3])))
        assertEquals(setOf("1 Серия", "2 Серия", "3 Серия", "4 Серия"), marks())
        val history = ctx.database.use { select("History").exec(HistoryQuery) }.single()
        assertTrue(history.message, history.message.startsWith("4"))
    }

    @Test
    fun playlistIsSavedToStorage() {
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        info(page).findViewById<View>(R.id.saveButton).performClick()
        assertTrue(toast(ctx.getString(R.string.string_playlist_create_success)))
        val text = File(Environment.getExternalStorageDirectory(), "Season2Hit/serial_playlist.m3u").readText()
        assertTrue(text, text.startsWith("#EXTM3U"))
        assertEquals(6, text.lines().count { it.startsWith("#EXTINF:-1,") && it.endsWith("Тихая гавань") })
        assertEquals(6, text.lines().count { it.startsWith("http://") && it.endsWith(".mp4") })
    }

    // ---- rules and error paths the page rests on ----

    @Test
    fun unreachableSiteAsksForNetwork() {
        AppSettings.currentServer = "seasonvar.ru:1"
        start("serial-101-Tihaya_gavan.html", "Тихая гавань")
        assertTrue(toast("Подключитесь к сети"))
    }

    @Test
    fun unknownSeriesIsNotFollowedAndLeftAlone() {
        ctx.database.use { insert("Favorite", "idSerial" to 777, "name" to "Нет", "url" to "serial-777-Net.html", "number" to 1) }
        val page = start("serial-777-Net.html", "Несуществующий")
        assertTrue(waitUntil { page.isFinishing })
        assertEquals(ctx.getString(R.string.text_try_later), ShadowToast.getTextOfLatestToast())
        assertEquals("serial-777-Net.html", favorites().single().url)
    }

    @Test
    fun onlyAPageOpenedAsNewMarksItsNewsSeen() {
        favorite(101, "serial-101-Tihaya_gavan.html")
        open("serial-101-Tihaya_gavan.html", "Тихая гавань", isNew = false)
        assertEquals("5 серия", oldMessage(101))
        assertTrue(!AppSettings.isFavoriteSorted)
        open("serial-101-Tihaya_gavan.html", "Тихая гавань", isNew = true)
        assertEquals("6 серия", oldMessage(101))
        assertTrue(AppSettings.isFavoriteSorted)
    }

    @Test
    fun playlistWithoutStoragePermissionIsRefused() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        info(page).findViewById<View>(R.id.saveButton).performClick()
        assertTrue(toast(ctx.getString(R.string.storage_permission_denied)))
    }

    @Test
    fun subtitlesOnlyWhereTheTranslationHasThem() {
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        longPress(page, 0, "Скачать субтитры")
        assertEquals("Субтитры не найдены", ShadowToast.getTextOfLatestToast())

        val season2 = open("serial-102-Tihaya_gavan-2-season.html", "Тихая гавань")
        chooseTranslation(season2, 1)
        assertTrue(waitUntil { grid(season2)!!.adapter.count == 5 })
        longPress(season2, 0, "Скачать субтитры")
        val subtitle = shadowOf(season2).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("text/vtt", subtitle.type)
        assertEquals("http://seasonvar.ru/subtitles/102/1/1.vtt", subtitle.dataString)
    }

    @Test
    fun mxPlayerThatIsNotInstalledIsAskedFor() {
        prefs().edit().putInt("player", 3).commit()
        AppSettings.loadPreferences(prefs())
        val page = open("serial-101-Tihaya_gavan.html", "Тихая гавань")
        grid(page)!!.performItemClick(null, 0, 0)
        assertEquals(ctx.getString(R.string.install_mxplayer), ShadowToast.getTextOfLatestToast())
        // the episode still counts as watched
        assertEquals(setOf("1 Серия"), marks())
    }
}
