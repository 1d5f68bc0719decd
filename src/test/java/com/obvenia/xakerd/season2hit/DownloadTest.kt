/*
 * Robolectric tests of offline downloads, run against a stub server that is started once for the
 * class. Each test drives the real screens to start, play or delete a download. It hands each
 * service intent the app starts to DemoDownloadService by hand through runService, then checks the
 * OfflineVideo rows, notifications and the download tracker. fresh runs before each test and
 * clears the download singletons that would otherwise outlive the previous test's application. It
 * also grants the foreground-service permission and marks the network validated. closed closes the
 * players afterwards; service and startId belong to one test's instance.
 */
package com.obvenia.xakerd.season2hit

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.GridView
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.obvenia.xakerd.season2hit.fragment.OfflineVideoFragment
import com.obvenia.xakerd.season2hit.player.DemoDownloadService
import com.obvenia.xakerd.season2hit.player.DownloadManagerHelper
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    // The download manager and the service's link to it are process singletons; each test has a new
    // application and data folder.
    @After
    fun closed() = closePlayers()

    @Before
    fun fresh() {
        freshApp()
        // Every static field of DownloadManagerHelper is opened by reflection, so the next
        // getInstance or getDownloadTracker call builds them again on this test's application.
        val fields = listOf("instance", "dataSourceFactory", "httpDataSourceFactory", "databaseProvider", "downloadCache",
            "downloadManager", "downloadTracker", "downloadNotificationHelper")
            .map { DownloadManagerHelper::class.java.getDeclaredField(it).apply { isAccessible = true } }
        (fields.first { it.name == "downloadCache" }.get(null) as SimpleCache?)?.release()
        // Nulling comes after the old cache was read and released, since afterwards nothing holds
        // it. ExoPlayer's static map of download manager helpers is then cleared, so a new service
        // does not reuse a manager built on the previous application.
        fields.forEach { it.set(null, null) }
        (DownloadService::class.java.getDeclaredField("downloadManagerHelpers").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // DownloadService runs as a foreground service, which newer API levels allow only with
        // this permission.
        shadowOf(ctx).grantPermissions(Manifest.permission.FOREGROUND_SERVICE)
        // Robolectric's network is connected but never validated, which the download requirements ask for.
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        settings("player" to 0)
    }

    /**
     * Null until the first runService; it then holds the controller of the service instance the
     * test treats as the system's running one.
     */
    private var service: ServiceController<DemoDownloadService>? = null
    /**
     * Raised before each startCommand, so start ids run 1, 2, 3… within a test, as the system
     * numbers them.
     */
    private var startId = 0

    // The system starts the service for an intent the app sent: a running service gets the command,
    // one that has stopped itself is destroyed and made anew.
    private fun runService(intent: Intent) {
        // Only intents addressed to DemoDownloadService are run; any other started service fails
        // the test here.
        assertEquals(DemoDownloadService::class.java.name, intent.component!!.className)
        // A service that stopped itself is destroyed and forgotten, so the next line builds a new
        // one.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) service = service!!.destroy().let { null }
        // A live controller gets the intent and a new command. Otherwise buildService plus create
        // runs onCreate before the first onStartCommand.
        service = (service?.withIntent(intent) ?: Robolectric.buildService(DemoDownloadService::class.java, intent).create())
            .startCommand(0, ++startId)
    }

    // The download helper puts the episode's name in the notification's expanded text.
    private fun notificationText(id: Int) = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id)
        ?.extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()

    // Plays episode 3 of the series and picks "download" in the player menu.
    private fun downloadFromPlayer(): String {
        val (page, list) = openSeries("serial-101-Tihaya_gavan.html", "Тихая гавань")
        // Index 2 is the third episode in the list.
        tapEpisode(list, 2)
        // The player starts from the intent the series page sent, not from a hand-made one.
        val player = start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity).get()
        player.findViewById<ImageButton>(R.id.btn_fun).performClick()
        // playerMenu is private, so reflection reads it to reach its popup.
        val menu = PlayerActivity::class.java.getDeclaredField("playerMenu").apply { isAccessible = true }.get(player)!!
        // Item 0 of the popup is the download entry.
        popup(menu, "itemsPopup").performItemClick(0)
        // The download request leaves the app as a started-service intent, which runService
        // delivers.
        runService(shadowOf(ctx).nextStartedService)
        // Passes only once the finished download has written its OfflineVideo row.
        assertTrue("download done", waitUntil(30) { rows("OfflineVideo").isNotEmpty() })
        // Returns the URI the player had loaded, which later asserts compare with the stored row.
        return uri(exo(player))
    }

    // The phone's main screen on its downloads tab, once the list shows.
    private fun offlineTab(): Pair<MainActivity, OfflineVideoFragment> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(ViewIds.viewPager)
        // The pager counts five pages only once the tabs are loaded; index 4, set next, is the
        // downloads tab.
        assertTrue("tabs", waitUntil(60) { (pager.adapter?.count ?: 0) == 5 })
        pager.currentItem = 4
        // The fragment is looked up on every poll, since it may appear only after the page switch.
        var offline: OfflineVideoFragment? = null
        assertTrue("downloads", waitUntil {
            offline = main.supportFragmentManager.fragments.filterIsInstance<OfflineVideoFragment>().firstOrNull()
            (offline?.view?.findViewById<GridView>(ViewIds.gridView)?.adapter?.count ?: 0) > 0
        })
        // The wait above passed only with a fragment found, so the non-null assertion holds.
        return main to offline!!
    }

    /**
     * Throws if the fragment has no view yet; callers use it only after offlineTab.
     */
    private fun grid(fragment: OfflineVideoFragment) = fragment.requireView().findViewById<GridView>(ViewIds.gridView)

    // PLY-7: an episode downloaded from the player lands in the offline library, and a notification says so
    @Test
    fun episodeDownloadedFromThePlayerLandsInTheLibrary() {
        val url = downloadFromPlayer()
        val row = rows("OfflineVideo").single()
        // The row stores the series id, the name built from title and episode, the played URL and
        // a saved position of "0".
        assertEquals(listOf("101", "Тихая гавань Серия 3", url, "0"), listOf(row["idSerial"], row["name"], row["url"], row["lastDuration"]))
        // Notification 2 carries the episode's name once the download is done.
        assertEquals("Тихая гавань Серия 3", notificationText(2))
    }

    // PLY-4: the downloaded episode plays from the downloads tab with its name, keeps its position, and
    // is deleted from its player menu
    @Test
    fun downloadedEpisodePlaysOfflineAndIsDeletedFromItsPlayer() {
        val url = downloadFromPlayer()
        val (main, offline) = offlineTab()
        val grid = grid(offline)
        // performItemClick needs a child view, so the adapter builds one for position 0.
        grid.performItemClick(grid.adapter.getView(0, null, grid), 0, 0)
        val controller = start(OfflinePlayerActivity::class.java, shadowOf(main).nextStartedActivity)
        val player = controller.get()
        val exo = exo(player)
        assertEquals(url, uri(exo))
        // The media item's id is the URL too, which the position saving relies on.
        assertEquals(url, exo.currentMediaItem!!.mediaId)
        assertEquals("Тихая гавань Серия 3", player.findViewById<android.widget.TextView>(R.id.videoTitle).text.toString())
        // A seek to 42000 ms, then pause and resume, should leave that position stored as text in
        // the single row.
        exo.seekTo(42000)
        controller.pause().resume()
        assertEquals("42000", rows("OfflineVideo").single()["lastDuration"])

        player.findViewById<ImageButton>(R.id.btn_fun).performClick()
        val menu = OfflinePlayerActivity::class.java.getDeclaredField("playerMenu").apply { isAccessible = true }.get(player)!!
        // Item 1 of the offline player's popup is delete; the positive button below confirms it.
        popup(menu, "itemsPopup").performItemClick(1)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the confirmation posted, before the row is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(rows("OfflineVideo").isEmpty())
        assertTrue(AppSettings.isOfflineVideoSorted)
        assertTrue(player.isFinishing)
        // The first intent after deletion is run as is; the one after it must be the remove
        // action.
        runService(shadowOf(ctx).nextStartedService)
        val remove = shadowOf(ctx).nextStartedService
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, remove.action)
        runService(remove)
        val tracker = DownloadManagerHelper.getDownloadTracker(ctx)
        // The tracker drops the request only after the service handled the removal, hence the
        // wait.
        assertTrue(waitUntil { tracker.getDownloadRequest(android.net.Uri.parse(url)) == null })
    }

    // MOB-10: a long press in the downloads tab deletes the download and its row; without a network the
    // app asks to connect first
    @Test
    fun longPressInTheDownloadsTabDeletesTheDownload() {
        downloadFromPlayer()
        val (_, offline) = offlineTab()
        val grid = grid(offline)
        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        // The current network is kept so it can be put back after the offline case.
        val network = cm.activeNetworkInfo
        // No active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        // The listener is called directly; a null view is enough for it.
        grid.onItemLongClickListener.onItemLongClick(grid, null, 0, 0)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ctx.getString(R.string.join_in_network), ShadowToast.getTextOfLatestToast())
        // Offline, the confirmation only shows the toast and the row stays.
        assertEquals(1, rows("OfflineVideo").size)

        shadowOf(cm).setActiveNetworkInfo(network)
        grid.onItemLongClickListener.onItemLongClick(grid, null, 0, 0)
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { rows("OfflineVideo").isEmpty() && grid.adapter.count == 0 })
        // The intents are read in the order they were started: an init, then the remove. Neither
        // is run here, yet the row and the grid item are already gone.
        assertEquals(DownloadService.ACTION_INIT, shadowOf(ctx).nextStartedService.action)
        assertEquals(DownloadService.ACTION_REMOVE_DOWNLOAD, shadowOf(ctx).nextStartedService.action)
    }

    // A download that fails leaves no library row and a failure notification with the episode's name
    @Test
    fun failedDownloadIsNotifiedByName() {
        // A bare FragmentActivity only supplies the fragment manager that startDownload asks for.
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        // The name joins the series id and the episode title with "##"; the failure notification
        // shows only the title.
        DownloadManagerHelper.getInstance(host).startDownload(host.supportFragmentManager, "101##Тихая гавань Серия 9",
            android.net.Uri.parse("http://datalock.ru/video/x/7f_s101t0e9.mp4"))
        runService(shadowOf(ctx).nextStartedService)
        // The test waits for notification 2 to appear, then checks its text; the failed download
        // must leave no row.
        assertTrue(waitUntil(30) { notificationText(2) != null })
        assertEquals("Тихая гавань Серия 9", notificationText(2))
        assertTrue(rows("OfflineVideo").isEmpty())
    }
}
