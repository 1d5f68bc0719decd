/*
 * Robolectric tests of the app's boot, notification, ad and screen behaviour, with every network
 * call answered by StubServer. The server is started once for the class and reset before each
 * test, along with Glide, the database helper's singleton and the TV-screen flag, so state left by
 * one test cannot reach the next. Most tests set preferences through prefs(), then either launch
 * screens with launch() or build a service. They then poll with waitUntil, which runs the main
 * looper between checks until posted work lands.
 */
package com.obvenia.xakerd.season2hit

import com.bumptech.glide.Glide
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.GridView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.service.ServiceNotification
import com.obvenia.xakerd.season2hit.util.fetchSiteCookie
import org.acra.ACRA
import org.acra.data.CrashReportData
import org.acra.sender.ReportSender
import org.acra.sender.NullReportSender
import org.acra.util.BundleWrapper
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * Runs once before any test of the class, so all tests share one running StubServer that
     * fresh() only resets.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        // Sets the helper's private static instance field to null by reflection, so the next
        // lookup must make a new helper instead of keeping one from an earlier test.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StubServer.reset()
        // set while a TV screen is open; one of an earlier test may never have been destroyed
        AppSettings.isTvActivityOpen = false
    }

    /**
     * Idling the main looper lets the boot receiver run before the caller inspects the started
     * services.
     */
    private fun bootCompleted() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun bootStartsTheEpisodeWatcherOnlyWhenNotificationsAreOn() {
        // nextStartedService removes the intent it returns, so each check sees only the service
        // started by the latest boot. The service starts only when both auto_elevation and notify
        // are true: turning off either one leaves nothing started.
        prefs().edit().putBoolean("auto_elevation", true).putBoolean("notify", true).commit()
        bootCompleted()
        assertEquals(ServiceNotification::class.java.name, shadowOf(app).nextStartedService?.component?.className)

        prefs().edit().putBoolean("notify", false).commit()
        bootCompleted()
        assertNull(shadowOf(app).nextStartedService)

        prefs().edit().putBoolean("auto_elevation", false).putBoolean("notify", true).commit()
        bootCompleted()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun watcherTurnsANewEpisodeOfAFavoriteIntoANotification() {
        prefs().edit().putInt("interface_mode", 0).commit()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Series 101 is a favorite on the site (its cookie kept as the series page keeps it); the
        // list the user saw last showed 5 episodes, the site now lists 6.
        prefs().edit().putString("site_cookie", fetchSiteCookie(101, app.getString(R.string.default_server_url))).commit()
        app.database.use {
            insert("Favorite", "idSerial" to 101, "name" to "Тихая гавань", "url" to "serial-101-Tihaya_gavan.html", "number" to 1)
            insert("FavoriteMessage", "idSerial" to 101, "message" to "5 серия", "oldMessage" to "5 серия")
        }

        // Only onCreate is driven here; the check and the notification it posts come from
        // background work that the next lines wait for.
        Robolectric.buildService(ServiceNotification::class.java).create()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        var shown: Notification? = null
        // Polls for up to 20 seconds for the first notification that has a text, keeping it in
        // shown as a side effect of the check.
        assertTrue(waitUntil { notifications.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TEXT) != null }.also { shown = it } != null })
        assertEquals("Появились новые серии!", shown!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(MainActivity::class.java.name, shadowOf(shown!!.contentIntent).savedIntents.last().component!!.className)
        // After the notice, the stored message moves from 5 to 6 episodes, so the same count will
        // not notify again.
        val message = app.database.use { select("FavoriteMessage", "message").whereSimple("idSerial = ?", "101").exec { moveToFirst(); getString(0) } }
        assertEquals("6 серия", message)
        assertTrue(prefs().getInt("size_notify_data", 0) > 0)
    }

    @Test
    fun appOpenAdNeverCoversTheScreenTheAppOpensOn() {
        // the manifest's lifecycle provider, made as the process starts, tells the manager when the app comes to the foreground
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        prefs().edit().putInt("interface_mode", 0).commit()
        val main = launch()
        // The manager logs this refusal when the app comes to the foreground on its first screen.
        assertTrue(ShadowLog.getLogsForTag("AppOpenManager").any { it.msg == "Can not show ad." })
        assertEquals(Lifecycle.State.RESUMED, (main as MainActivity).lifecycle.currentState)
        // No ad activity was started over MainActivity, which stays resumed.
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun bannerScreensShowTheAntiPirateTextUnlessPremium() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val prime = Robolectric.buildActivity(PrimeActivity::class.java).setup().get()
        // Idling runs the work PrimeActivity posted while setting up, so the visibilities below
        // are final.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, prime.findViewById<View>(R.id.ad_view_container).visibility)
        assertEquals(View.VISIBLE, prime.findViewById<View>(R.id.anti_pirate).visibility)
        assertEquals(app.getString(R.string.anti_pirate_text), prime.findViewById<TextView>(R.id.anti_pirate).text.toString())

        // The finally block undoes the preferences and reloads AppSettings even when an assertion
        // fails, so later tests see the default state.
        try {
            prefs().edit().putBoolean("is_load", true).putString("load_data", "kept").commit()
            Robolectric.buildActivity(SplashActivity::class.java).setup()
            val again = Robolectric.buildActivity(PrimeActivity::class.java).setup().get()
            assertEquals(View.GONE, again.findViewById<View>(R.id.ad_view_container).visibility)
            assertEquals(View.GONE, again.findViewById<View>(R.id.anti_pirate).visibility)
        } finally {
            // AppSettings outlives the test
            prefs().edit().remove("is_load").remove("load_data").commit()
            AppSettings.loadPreferences(prefs(), true)
        }
    }

    @Test
    fun tappingASeriesInTheFeedOpensItsPageAtOnce() {
        prefs().edit().putInt("interface_mode", 0).commit()
        val main = launch()
        var grid: GridView? = null
        // The condition treats a missing adapter as zero items, so polling goes on until the grid
        // exists and has at least one film.
        assertTrue(waitUntil { main.findViewById<GridView>(ViewIds.gridView)?.takeIf { it.adapter?.count ?: 0 > 0 }.also { grid = it } != null })
        val i = (0 until grid!!.adapter.count).indexOfFirst { (grid!!.adapter.getItem(it) as FilmInfo).title.startsWith("Северный ветер") }
        // The clicked view is made by the adapter itself, as a user's tap would supply one.
        grid!!.performItemClick(grid!!.adapter.getView(i, null, grid), i, i.toLong())
        // The click starts PageFilmActivity at once, with the chosen film carried in the
        // seasonInfo extra.
        val page = shadowOf(main).nextStartedActivity
        assertEquals(PageFilmActivity::class.java.name, page.component!!.className)
        assertTrue(page.getStringExtra("seasonInfo")!!.contains("Северный ветер"))
    }

    @Test
    fun crashReportSenderOnlyLogsThatNoReportIsSent() {
        // With no valid sender configured, ACRA falls back to NullReportSender. Its send only
        // writes the log line checked below and does not need the foreground.
        val sender: ReportSender = NullReportSender()
        sender.send(app, CrashReportData(), BundleWrapper.wrap(Bundle()))
        assertFalse(sender.requiresForeground())
        assertTrue(ShadowLog.getLogsForTag(ACRA.LOG_TAG).any { it.msg == "${app.packageName} reports will NOT be sent - no valid ReportSender was found!" })
    }
}
