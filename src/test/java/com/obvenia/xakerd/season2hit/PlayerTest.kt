/*
 * Tests the episode players and playlist reading, and defines the top-level steps shared with the
 * download tests. Each test resets the app with freshApp and writes preferences with settings. It
 * usually opens a season page through openSeries and taps an episode with tapEpisode. The player
 * activity is then built from the intent the page started. Assertions read the ExoPlayer, toasts,
 * dialogs, preferences and Mark or History rows through rows. start records each controller so
 * closePlayers can close it after the test. Private menus, VideoParser server arrays and
 * BasePlayerActivity.paused are reached by reflection.
 */
package com.obvenia.xakerd.season2hit

import com.bumptech.glide.Glide
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.widget.GridView
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.obvenia.xakerd.season2hit.fragment.UrlListFragment
import com.obvenia.xakerd.season2hit.controller.SeasonController
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.player.AdPlayerActivity
import com.obvenia.xakerd.season2hit.player.BasePlayerActivity
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.player.PlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import com.obvenia.xakerd.season2hit.util.VideoParser
import com.squareup.picasso.PicassoProvider
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    /**
     * The server is started once for the class, before any test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * freshApp resets the server, Glide, Picasso and the database singleton before each test.
     */
    @Before
    fun fresh() = freshApp()

    /**
     * Closes the players started with start, so playback and timers do not reach the next test.
     */
    @After
    fun closed() = closePlayers()

    // PLY-1: with an external player chosen, the episode goes to the app chooser; marked and in history
    @Test
    fun episodeOpensInTheChosenExternalPlayer() {
        // Preference player 1 selects an external player. The tap should therefore produce a
        // chooser intent instead of a PlayerActivity intent.
        settings("player" to 1)
        val (page, list) = openSeries("serial-101-Tihaya_gavan.html", "Тихая гавань")
        // Index 2 is the third episode, which matches hd(101, 3) and the Mark name "3 Серия".
        tapEpisode(list, 2)
        val chooser = shadowOf(page).nextStartedActivity
        // The chooser wraps the actual view intent in EXTRA_INTENT, which is read next.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("video/mp4", view.type)
        assertTrue(view.dataString, view.dataString!!.matches(hd(101, 3)))
        assertEquals(listOf("3 Серия"), rows("Mark").map { it["name"] })
        // The History message carries two spaces, while the Mark name has one. Both formats are
        // checked as the app writes them.
        assertEquals("3  Серия", rows("History").single()["message"])
    }

    // PLY-2: the built-in player plays the season from the tapped episode; the next episode is marked,
    // written to history and announced; leaving keeps the position and the session
    @Test
    fun builtInPlayerPlaysTheSeasonFromTheTappedEpisode() {
        settings("player" to 0)
        val (page, list) = openSeries("serial-101-Tihaya_gavan.html", "Тихая гавань")
        tapEpisode(list, 2)
        // start records the controller in startedPlayers, so closePlayers closes it after the
        // test.
        val controller = start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity)
        val player = controller.get()
        val exo = exo(player)
        // The third episode of six was tapped, so the playlist holds episodes 3, 4, 5 and 6, which
        // is four items.
        assertEquals(4, exo.mediaItemCount)
        assertTrue(uri(exo), uri(exo).matches(hd(101, 3)))
        assertEquals("Тихая гавань: серия 3 из 6", player.findViewById<TextView>(R.id.videoTitle).text.toString())

        // Moving to the next item must add a Mark row, write History and show a toast. The checks
        // below wait for the Mark row first.
        exo.next()
        assertTrue(waitUntil { rows("Mark").size == 2 })
        assertTrue(uri(exo), uri(exo).matches(hd(101, 4)))
        assertEquals("Тихая гавань: серия 4 из 6", player.findViewById<TextView>(R.id.videoTitle).text.toString())
        assertEquals("4  Серия", ShadowToast.getTextOfLatestToast())
        // rows orders by _id, so the first row is the episode that was left and the second is the
        // one now playing.
        val (left, now) = rows("Mark")
        // The left episode is stored with lastDuration "0" and endBool "1". rows returns every
        // value as a string.
        assertEquals(listOf("3 Серия", "0", "1"), listOf(left["name"], left["lastDuration"], left["endBool"]))
        assertEquals("4 Серия", now["name"])
        assertEquals("4  Серия", rows("History").single()["message"])

        // The position is saved on pause, so the 42000 ms seek appears in the current Mark row.
        exo.seekTo(42000)
        controller.pause()
        assertEquals("42000", rows("Mark")[1]["lastDuration"])
        // The saved session has current_video 3, which is episode 4 counted from zero. id_video
        // equals the _id of the current Mark row, converted from its string form.
        assertEquals(listOf(true, "101", "Стандартный", 3, 1, (now["_id"] as String).toLong(), "Тихая гавань"),
            with(prefs()) {
                listOf(getBoolean("visited_player", false), getString("id_serial", ""), getString("translate", ""),
                    getInt("current_video", -1), getInt("quality", -1), getLong("id_video", -1), getString("name_film", ""))
            })
    }

    // PLY-5: reopening a half-watched episode asks where to go on; the seek and resize buttons act
    @Test
    fun playerResumesWhereTheEpisodeWasLeftAndItsButtonsAct() {
        // seek_time 3 sets the step for the seek buttons. The assertions below expect 30000 ms per
        // press.
        settings("player" to 0, "seek_time" to 3)
        val (page, list) = openSeries("serial-101-Tihaya_gavan.html", "Тихая гавань")
        tapEpisode(list, 1)
        // The first play seeks to 42000 ms and runs the full lifecycle to destroy, which stores
        // the position that the second open offers to resume.
        start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity).apply {
            exo(get()).seekTo(42000)
            pause().stop().destroy()
        }
        tapEpisode(list, 1)
        val player = start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity).get()
        val exo = exo(player)
        // The resume question is shown asynchronously, so the test waits for a dialog to be
        // showing.
        assertTrue(waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        val dialog = latestAlert()
        assertEquals("Продолжить воспроизведение?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Playback is held until the user answers the dialog.
        assertEquals(false, exo.playWhenReady)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(42000L, exo.currentPosition)
        assertEquals(true, exo.playWhenReady)

        // imButtonEnd moves from 42000 to 72000 ms, and imButtonStart moves back to 42000.
        player.findViewById<ImageButton>(R.id.imButtonEnd).performClick()
        assertEquals(72000L, exo.currentPosition)
        player.findViewById<ImageButton>(R.id.imButtonStart).performClick()
        assertEquals(42000L, exo.currentPosition)
        val view = player.findViewById<StyledPlayerView>(R.id.player_view)
        player.findViewById<ImageButton>(R.id.imButtonSize).performClick()
        // resizeMode 3 and 4 are the fill and zoom modes of ExoPlayer's AspectRatioFrameLayout,
        // reached by successive presses of imButtonSize.
        assertEquals("Заполнить экран" to 3, ShadowToast.getTextOfLatestToast() to view.resizeMode)
        player.findViewById<ImageButton>(R.id.imButtonSize).performClick()
        assertEquals("Увеличить" to 4, ShadowToast.getTextOfLatestToast() to view.resizeMode)
    }

    // PLY-6: the player menu lists its four actions; speed and rewind act on the player
    @Test
    fun playerMenuChangesSpeedAndRewinds() {
        settings("player" to 0)
        val (page, list) = openSeries("serial-101-Tihaya_gavan.html", "Тихая гавань")
        tapEpisode(list, 0)
        val player = start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity).get()
        val exo = exo(player)
        exo.seekTo(30000)
        player.findViewById<ImageButton>(R.id.btn_fun).performClick()
        // playerMenu is private to PlayerActivity and is read by reflection. Its ListPopupWindow
        // fields are then taken with popup.
        val menu = PlayerActivity::class.java.getDeclaredField("playerMenu").apply { isAccessible = true }.get(player)!!
        val items = popup(menu, "itemsPopup")
        assertTrue(items.isShowing)
        assertEquals(listOf("Скачать", "Картинка в картинке", "Скорость", "В начало"),
            (0 until items.listView!!.adapter.count).map { items.listView!!.adapter.getItem(it) })
        // Item 2 is the speed entry, which opens speedPopup.
        items.performItemClick(2)
        val speeds = popup(menu, "speedPopup")
        assertTrue(speeds.isShowing)
        // Position 5 of the speed list is "1.5x". Choosing it sets the playback speed to 1.5.
        assertEquals("1.5x", speeds.listView!!.adapter.getItem(5))
        speeds.performItemClick(5)
        assertEquals(1.5f, exo.playbackParameters.speed)
        player.findViewById<ImageButton>(R.id.btn_fun).performClick()
        // Item 3 of the reopened menu returns to the start, so the position goes from 30000 to 0.
        items.performItemClick(3)
        assertEquals(0L, exo.currentPosition)
    }

    // PLY-9: the last played episode reopens from the saved session; with none, a warning explains why
    @Test
    fun lastPlayedEpisodeReopensFromTheSession() {
        settings("player" to 0)
        val (page, list) = openSeries("serial-101-Tihaya_gavan.html", "Тихая гавань")
        // No session has been saved yet, so restoring shows an AlertDialog with the
        // warn_fun_auto_play text.
        AppHelper.restorePlayerSession(page, LoadingDialog(page))
        assertTrue(waitUntil { ShadowDialog.getLatestDialog() is AlertDialog })
        assertEquals(ctx.getString(R.string.warn_fun_auto_play),
            latestAlert().findViewById<TextView>(android.R.id.message)!!.text.toString())

        tapEpisode(list, 4)
        // Episode 5 is played, the next episode 6 is moved to, and the player is then destroyed.
        // That saves a session pointing at episode 6.
        start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity).apply { exo(get()).next(); pause().stop().destroy() }
        // Clears the SD list held in SeasonState, so the restore below starts without it.
        SeasonState.sdUrls.clear()
        AppHelper.restorePlayerSession(page, LoadingDialog(page))
        var again: Intent? = null
        // The restore starts the player asynchronously. The also block keeps the first non-null
        // intent in again.
        assertTrue(waitUntil { shadowOf(page).nextStartedActivity?.also { again = it } != null })
        val player = start(PlayerActivity::class.java, again!!).get()
        val exo = exo(player)
        // Episode 6 is the last of six, so the restored playlist has one item.
        assertEquals(1, exo.mediaItemCount)
        assertTrue(uri(exo), uri(exo).matches(hd(101, 6)))
        assertEquals("Тихая гавань: серия 6 из 6", player.findViewById<TextView>(R.id.videoTitle).text.toString())
        // id_video in the intent equals the _id of the "6 Серия" Mark row. The long is compared as
        // a string, because rows returns strings.
        assertEquals(rows("Mark").single { it["name"] == "6 Серия" }["_id"], again!!.getLongExtra("id_video", 0).toString())
    }

    // PLY-10: the series' playlist is read in both formats: list.xml of the site and list.txt of the
    // video host, with HD addresses probed and subtitles kept per episode
    @Test
    fun episodeListsComeFromBothPlaylistFormats() {
        settings()
        val info = SeasonInfo(idSerial = "303", translate = "NewStudio")
        val season = SeasonController(info)
        // The player info is loaded first, and reloadPlaylist then fills SeasonState from it.
        // statusCode reports the answer.
        season.loadPlayerInfo(true)
        season.reloadPlaylist(false)
        assertEquals(200, season.statusCode)
        assertEquals(listOf("1  Серия", "2  Серия"), SeasonState.episodeLabels)
        // SD addresses of the NewStudio playlist carry t0 in their file names, while those of the
        // "Субтитры" playlist below carry t1.
        assertMatch(listOf(sd(303, 0, 1), sd(303, 0, 2)), SeasonState.sdUrls)
        assertMatch(listOf(hd(303, 1), hd(303, 2)), SeasonState.hdUrls)
        assertEquals(listOf("", ""), SeasonState.subtitleUrls)

        // Loading the "Субтитры" translation replaces all four SeasonState lists. HD addresses
        // become empty strings, and each episode gets its own subtitle url.
        VideoParser.loadPlaylist(2, info.secureMark, "Субтитры", "303", info.currTime)
        assertEquals(listOf("1  Серия", "2  Серия"), SeasonState.episodeLabels)
        assertMatch(listOf(sd(303, 1, 1), sd(303, 1, 2)), SeasonState.sdUrls)
        assertEquals(listOf("", ""), SeasonState.hdUrls)
        assertEquals((1..2).map { "http://seasonvar.ru/subtitles/303/1/$it.vtt" }, SeasonState.subtitleUrls)
        // Loading NewStudio again brings the probed HD addresses back.
        VideoParser.loadPlaylist(2, info.secureMark, "NewStudio", "303", info.currTime)
        assertMatch(listOf(hd(303, 1), hd(303, 2)), SeasonState.hdUrls)
    }

    // A season whose playlist is split into parts still plays each episode's own HD address
    @Test
    fun partedPlaylistPlaysTheTappedEpisodeInHd() {
        settings("player" to 0)
        val (page, list) = openSeries("serial-302-Zvezdnyj_patrul-2-season.html", "Звёздный патруль")
        tapEpisode(list, 2)
        val exo = exo(start(PlayerActivity::class.java, shadowOf(page).nextStartedActivity).get())
        // Tapping the third episode yields two items, episodes 3 and 4, even though they come from
        // different parts of the playlist.
        assertEquals(2, exo.mediaItemCount)
        assertTrue(uri(exo), uri(exo).matches(hd(302, 3)))
        exo.next()
        assertTrue(uri(exo), uri(exo).matches(hd(302, 4)))
    }

    // PLY-11: the HD server order comes from the app server and replaces the built-in HD hosts
    @Test
    fun hdServerOrderComesFromTheAppServer() {
        settings()
        // fetchHdServers returns a future. get blocks until the answer is in, and the idle then
        // runs anything posted to the main looper.
        AppHelper.fetchHdServers(ctx, prefs()).get()
        shadowOf(Looper.getMainLooper()).idle()
        // hdServers and hdTempServers are private arrays on the VideoParser object. Each is joined
        // into one string for comparison.
        val servers = listOf("hdServers", "hdTempServers").map {
            (VideoParser::class.java.getDeclaredField(it).apply { isAccessible = true }.get(VideoParser) as Array<*>).joinToString("")
        }
        assertEquals(listOf("http://data-hd-temp.datalock.ru/film/secure/hd", "http://data-hd.datalock.ru/film/secure/hd"), servers)
    }

    // PLY-12: the action player asks for its ad (none loads), plays its bundled clip, then does its
    // action: copy, open with, or hand back the link
    @Test
    fun actionPlayerCopiesOpensOrReturnsTheLink() {
        settings()
        val link = "http://datalock.ru/video/x/7f_s101t0e1.mp4"
        // Mode 0 of createIntent is expected to copy the link, mode 1 to open a chooser, and mode
        // 2 to return the link as a result.
        val copy = start(AdPlayerActivity::class.java, AdPlayerActivity.createIntent(ctx, 0, link)).get()
        val clip = exo(copy)
        // The player plays the clip packaged in the app's assets.
        assertEquals("asset:///seasonhit.mp4", uri(clip))
        assertEquals("${AppSettings.siteUrl}/api/ads_vamp_2", clip.currentMediaItem!!.playbackProperties!!.adsConfiguration!!.adTagUri.toString())
        // The duration is only known once the clip is prepared, so it is polled until it lies
        // between 1.5 and 2.5 seconds.
        assertTrue("clip read", waitUntil { clip.duration in 1500L..2500L })
        copy.findViewById<ImageButton>(R.id.btn_fun).performClick()
        // funMenu is private to AdPlayerActivity and is read by reflection, like playerMenu above.
        val menu = AdPlayerActivity::class.java.getDeclaredField("funMenu").apply { isAccessible = true }.get(copy)!!
        popup(menu, "itemsPopup").performItemClick(0)
        val clipboard = ctx.getSystemService(android.content.ClipboardManager::class.java)
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(copy.isFinishing)

        val open = start(AdPlayerActivity::class.java, AdPlayerActivity.createIntent(ctx, 1, link)).get()
        // Back is pressed to trigger the link action, which opens a chooser holding the link.
        open.onBackPressed()
        val chooser = shadowOf(open).nextStartedActivity
        @Suppress("DEPRECATION")
        assertEquals(link, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)

        val back = start(AdPlayerActivity::class.java, AdPlayerActivity.createIntent(ctx, 2, link)).get()
        back.onBackPressed()
        assertEquals(Activity.RESULT_OK, shadowOf(back).resultCode)
        // In mode 2 the link comes back in the text_extra field of the result intent with
        // RESULT_OK.
        assertEquals(link, shadowOf(back).resultIntent.getStringExtra("text_extra"))
    }

    // PLY-12: back from the background, the buffering text is updated again
    @Test
    fun playerBackFromTheBackgroundUpdatesItsBuffering() {
        // buff_show enables the buffering text, which is the case the pause and resume check
        // covers.
        settings("buff_show" to true)
        val controller = start(AdPlayerActivity::class.java, AdPlayerActivity.createIntent(ctx, 0, "http://datalock.ru/video/x/1.mp4"))
        controller.pause().resume()
        val paused = BasePlayerActivity::class.java.getDeclaredField("paused").apply { isAccessible = true }
        // paused is a private field of BasePlayerActivity. It must be false again after resume.
        assertEquals(false, paused.getBoolean(controller.get()))
    }

    // PLY-12: a closed player no longer listens to calls
    @Test
    fun closedPlayerStopsListeningToCalls() {
        settings()
        val controller = start(AdPlayerActivity::class.java, AdPlayerActivity.createIntent(ctx, 0, "http://datalock.ru/video/x/1.mp4"))
        val phone = shadowOf(controller.get().getSystemService(TelephonyManager::class.java))
        // The player registers for call state while it is open. The shadow records the flags of
        // the last listen call.
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, phone.eventFlags)
        controller.pause().stop().destroy()
        // After destroy, the flags are LISTEN_NONE, so the listener was unregistered.
        assertEquals(PhoneStateListener.LISTEN_NONE, phone.eventFlags)
    }

    // PLY-5: a player that built nothing for its intent closes without a crash
    @Test
    fun playerThatCannotPlayItsIntentClosesQuietly() {
        settings()
        // The action "other" replaces the intent's own action, so the player has nothing to build.
        // It must still pass through the lifecycle and end up finishing.
        val controller = start(AdPlayerActivity::class.java,
            AdPlayerActivity.createIntent(ctx, 0, "http://datalock.ru/video/x/1.mp4").setAction("other"))
        controller.pause().stop().destroy()
        assertTrue(controller.get().isFinishing)
    }

    // PLY-8: a new video sent to the open player plays that video under its own name
    @Test
    fun openPlayerPlaysTheNewVideoItIsSent() {
        settings()
        val controller = start(OfflinePlayerActivity::class.java,
            OfflinePlayerActivity.createIntent(ctx, "http://seasonvar.ru/video/101/1.mp4", "Тихая гавань"))
        // The new intent is delivered while the player is paused, as when a second video is sent
        // to an open player.
        controller.pause().newIntent(OfflinePlayerActivity.createIntent(ctx, "http://seasonvar.ru/video/201/1.mp4", "Северный ветер"))
        controller.resume()
        // After resume, both the uri and the title come from the second intent.
        assertEquals("http://seasonvar.ru/video/201/1.mp4", uri(exo(controller.get())))
        assertEquals("Северный ветер", controller.get().findViewById<TextView>(R.id.videoTitle).text.toString())
    }
}

// Steps shared by the player and download tests.

internal val ctx: android.app.Application get() = RuntimeEnvironment.getApplication()

// Each test starts from a fresh application: no server state, no open database, Picasso set up.
internal fun freshApp() {
    // Clears the server's state between tests, such as marks and session data.
    StubServer.reset()
    // Glide keeps the application of the test that first showed a picture
    Glide.tearDown()
    // PicassoProvider must be set up by hand under Robolectric before any Picasso call.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    // Drops the SeasonDatabaseHelper singleton, so the next access builds it on this test's
    // application.
    SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}

// What the start does before any list shows: the settings are read, the update check picks the site.
internal fun settings(vararg values: Pair<String, Any>) {
    prefs().edit().apply {
        // Int values go through putInt, and any other value is cast to Boolean. A String value
        // would throw ClassCastException.
        values.forEach { (k, v) -> if (v is Int) putInt(k, v) else putBoolean(k, v as Boolean) }
    }.commit()
    // Reads the committed preferences into AppSettings. The commit above must come first.
    AppSettings.loadPreferences(prefs(), true)
    // Fixes currentServer regardless of what loadPreferences chose.
    AppSettings.currentServer = "seasonvar.ru"
}

/**
 * StubServer is loaded through the system class loader, which under Robolectric can differ from
 * the test's own loader. Its private LOCK is then read by reflection. Tests synchronize on this
 * object to make the server hold its answers.
 */
internal val serverLock = Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader())
    .getDeclaredField("LOCK").apply { isAccessible = true }.get(null)!!

// The series page of a season, loaded up to its episode list.
internal fun openSeries(url: String, name: String): Pair<PageFilmActivity, UrlListFragment> {
    // the server holds its answer until the page is on screen (with its menu), as on a device
    val page = synchronized(serverLock) {
        // The activity is built while the lock is held, so the page and its menu are set up before
        // the server answers.
        Robolectric.buildActivity(PageFilmActivity::class.java, PageFilmActivity.createIntent(ctx, url, name, false)).setup().get()
    }
    var list: UrlListFragment? = null
    // Polls until a UrlListFragment exists and its grid has at least one episode. The fragment is
    // kept in list.
    assertTrue("episode list", waitUntil {
        list = page.supportFragmentManager.fragments.filterIsInstance<UrlListFragment>().firstOrNull()
        (list?.view?.findViewById<GridView>(R.id.grid)?.adapter?.count ?: 0) > 0
    })
    // the translation spinner's first selection loads the episodes once more
    settleBackground()
    // list is not null here, because the wait above asserted that it was found.
    return page to list!!
}

internal fun tapEpisode(list: UrlListFragment, i: Int) {
    // requireView throws if the list has no view.
    val grid = list.requireView().findViewById<GridView>(R.id.grid)
    // a parted playlist's later parts arrive after the first
    assertTrue("episode ${i + 1}", waitUntil { grid.adapter.count > i })
    // Clicks with a freshly bound view for position i, as a tap on that episode would.
    grid.performItemClick(grid.adapter.getView(i, null, grid), i, i.toLong())
}

/**
 * Every controller built here is recorded, so closePlayers can close it after the test.
 */
internal fun <T : Activity> start(cls: Class<T>, intent: Intent) = Robolectric.buildActivity(cls, intent).setup().also { startedPlayers += it }

// A player left open plays on, and its events and timers would reach the next test: each test closes the players it started.
internal val startedPlayers = mutableListOf<ActivityController<*>>()

internal fun closePlayers() {
    // Closes each recorded controller, then empties the list so the next test does not close them
    // again.
    startedPlayers.forEach { it.close() }
    startedPlayers.clear()
}

/**
 * The !! fails the test if the StyledPlayerView has no player attached.
 */
internal fun exo(activity: Activity): Player = activity.findViewById<StyledPlayerView>(R.id.player_view).player!!

/**
 * Reads the uri of the current media item, with !! failing the test if there is none.
 */
internal fun uri(player: Player) = player.currentMediaItem!!.playbackProperties!!.uri.toString()

/**
 * Returns every row of the table in _id order as column name to string, with SQL NULL as null.
 * Numbers therefore compare as strings, such as "0" and "1".
 */
internal fun rows(table: String): List<Map<String, Any?>> = ctx.database.use {
    // Ordering by _id means the first row is the oldest insert, which the destructuring tests rely
    // on.
    select(table).orderBy("_id").exec {
        generateSequence { if (moveToNext()) (0 until columnCount).associate { getColumnName(it) to if (isNull(it)) null else getString(it) } else null }.toList()
    }
}

/**
 * Builds a pattern for the HD address of a season and episode, with those two numbers in the file
 * name.
 */
internal fun hd(season: Int, episode: Int) = Regex("http://data-hd\\.datalock\\.ru/fi2lm/\\w+/\\d+//hd_s${season}t0e$episode\\.mp4")

/**
 * The cast fails the test if the latest dialog is not an AlertDialog.
 */
internal fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

/**
 * Reads a private field named name from the menu object, and casts it to ListPopupWindow.
 */
internal fun popup(menu: Any, name: String) =
    menu.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(menu) as android.widget.ListPopupWindow

/**
 * Builds a pattern for the SD address, with the season, t and episode numbers in the file name.
 */
internal fun sd(season: Int, t: Int, episode: Int) = Regex("http://datalock\\.ru/video/\\w+/7f_s${season}t${t}e$episode\\.mp4")

/**
 * Passes only when both lists are the same size and each value matches the regex at the same
 * position. The values are printed on failure.
 */
internal fun assertMatch(regexes: List<Regex>, values: List<String>) =
    assertTrue(values.toString(), values.size == regexes.size && regexes.zip(values).all { (r, v) -> v.matches(r) })
