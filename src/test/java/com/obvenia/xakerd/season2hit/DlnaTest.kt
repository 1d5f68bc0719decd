package com.obvenia.xakerd.season2hit

import com.bumptech.glide.Glide
import android.app.Application
import android.content.ComponentName
import android.graphics.Paint
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import org.evvizo.DLNAActivity
import org.evvizo.controller.upnp.UpnpController
import org.fourthline.cling.android.AndroidUpnpServiceImpl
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
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DlnaTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()

        // A movie as the app server lists it (stubs/server: movieJson)
        private const val MOVIE = """{"id": 9001, "ru_title": "Последний рейс", "orig_title": "The Last Flight",
            "media": [{"translation": {"id": 1, "short_title": "Дубляж"}, "qualities": [
            {"resolution": 1080, "url": "//appserver.example/cdn/video/9001/1/1080"},
            {"resolution": 720, "url": "//appserver.example/cdn/video/9001/1/720"},
            {"resolution": 480, "url": "//appserver.example/cdn/video/9001/1/480"}]}]}"""
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // the controller lives as long as the process; each test has a new application to bind in
        DLNAActivity.controller = null
        DLNAActivity.controllerFactory = null
        // nor has a movie been opened yet
        SeasonState.qualityUrls.clear()
    }

    private fun bindUpnp() = shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, AndroidUpnpServiceImpl::class.java), Robolectric.setupService(AndroidUpnpServiceImpl::class.java).onBind(null))

    private fun played() = AndroidUpnpServiceImpl.getLocalRenderer().findService(UpnpController.AV_TRANSPORT).playedURIs

    private fun rows(dlna: DLNAActivity): List<TextView> {
        val list = dlna.findViewById<ListView>(android.R.id.list)
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById(R.id.text1) }
    }

    private fun struck(dlna: DLNAActivity) = rows(dlna).map { it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0 }

    private fun tapRow(dlna: DLNAActivity, position: Int) {
        val list = dlna.findViewById<ListView>(android.R.id.list)
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    // The renderer chooser that a tap opens while none is chosen
    private fun chooser() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun pickRenderer(name: String) {
        val list = chooser().listView
        val i = (0 until list.adapter.count).indexOfFirst { list.adapter.getItem(it).toString() == name }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
    }

    private fun markNames(table: String, column: String) = app.database.use {
        select(table, column).exec { generateSequence { if (moveToNext()) getString(0) else null }.toList() }
    }

    // The app has started (the site host is chosen) and the series page, as the update feed opens
    // it, has loaded its season; the user presses its DLNA button.
    private fun openSeriesDlna(): DLNAActivity {
        prefs().edit().putInt("interface_mode", 0).commit()
        launch()
        assertTrue(waitUntil { AppSettings.currentServer.isNotEmpty() })
        // the server holds its answer until the page is on screen (with its menu), as on a device
        val page = synchronized(serverLock) {
            Robolectric.buildActivity(PageFilmActivity::class.java,
                PageFilmActivity.createIntent(app, "serial-101-Tihaya_gavan.html", "Тихая гавань 1 сезон", true)).setup().get()
        }
        assertTrue(waitUntil(60) { page.findViewById<View>(R.id.dlnaButton) != null })
        // the translation spinner's first selection loads the episodes once more
        settleBackground()
        page.findViewById<View>(R.id.dlnaButton).performClick()
        return Robolectric.buildActivity(DLNAActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
    }

    @Test
    fun seriesEpisodeIsCastToTheChosenRendererAndMarkedSeen() {
        bindUpnp()
        val dlna = openSeriesDlna()
        assertTrue(waitUntil { rows(dlna).size == 6 })
        println("series title ${dlna.supportActionBar!!.title} rows ${rows(dlna).map { it.text }} hd ${SeasonState.hdUrls}")
        assertEquals(View.VISIBLE, dlna.findViewById<View>(ViewIds.anti_pirate).visibility)

        tapRow(dlna, 1)
        pickRenderer("Локальный рендерер")
        println("played ${played()}")
        assertEquals(SeasonState.hdUrls[1], played().last())
        assertTrue(played().last().endsWith("hd_s101t0e2.mp4"))
        assertEquals(listOf("2 Серия"), markNames("Mark", "name"))

        // Opened again, the list shows the seen episode struck through
        val again = Robolectric.buildActivity(DLNAActivity::class.java, dlna.intent).setup().get()
        assertTrue(waitUntil { rows(again).size == 6 })
        assertEquals(listOf(false, true, false, false, false, false), struck(again))
    }

    @Test
    fun movieQualityIsCastAndMarkedAndTheNextTapPlaysAtOnce() {
        bindUpnp()
        val page = Robolectric.buildActivity(PageMovieActivity::class.java, PageMovieActivity.createIntent(app, MOVIE)).setup().get()
        assertTrue(waitUntil { page.findViewById<View>(ViewIds.dlnaButton) != null && SeasonState.qualityUrls.size == 3 })
        // The first DLNA tap resolves each page link to its video in a WebView, which does not run
        // here; the links are left as that resolution writes them back.
        for (i in SeasonState.qualityUrls.indices) SeasonState.qualityUrls[i] = SeasonState.qualityUrls[i] + ".mp4"
        page.findViewById<View>(ViewIds.dlnaButton).performClick()
        val dlna = Robolectric.buildActivity(DLNAActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        assertTrue(waitUntil { rows(dlna).size == 3 })
        assertEquals("Последний рейс", dlna.supportActionBar!!.title)
        assertEquals(listOf("1080", "720", "480"), rows(dlna).map { it.text.toString() })

        tapRow(dlna, 1)
        pickRenderer("Локальный рендерер")
        assertEquals("http://appserver.example/cdn/video/9001/1/720.mp4", played().last())
        // The renderer stays chosen: the next tap plays without asking
        val dialog = chooser()
        tapRow(dlna, 2)
        assertTrue(chooser() === dialog)
        assertEquals("http://appserver.example/cdn/video/9001/1/480.mp4", played().last())
        assertEquals(listOf("720", "480"), markNames("MarkMovie", "qualty"))
        assertEquals(listOf(false, true, true), struck(dlna))
    }

    @Test
    fun withNoRendererFoundTheChooserSaysSoAndNothingIsMarked() {
        // no UPnP service answers the binding: no renderer is known
        val dlna = openSeriesDlna()
        assertTrue(waitUntil { rows(dlna).size == 6 })
        val before = played().size
        tapRow(dlna, 0)
        val message = chooser().findViewById<TextView>(android.R.id.message)
        assertEquals(app.getString(R.string.device_list_empty), message!!.text.toString())
        assertEquals(before, played().size)
        assertEquals(emptyList<String>(), markNames("Mark", "name"))
    }
}
