/*
 * Checks start-up: where the launcher intent leads for the stored interface_mode and auto_sync,
 * the interface choice screens and the ProcessPhoenix restart they trigger, the TvActivity restart
 * prompt, opening a site link and restoring a local backup. Each test begins with Glide torn down,
 * the database forgotten and StubServer reset. It then writes the preferences it needs before
 * calling launcher() or startTv(). awaitStart and awaitAlert poll for the started intent or the
 * shown alert, so a step's result is read only once it has appeared.
 */
package com.obvenia.xakerd.season2hit

import com.bumptech.glide.Glide
import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.google.gson.Gson
import com.jakewharton.processphoenix.ProcessPhoenix
import com.obvenia.xakerd.season2hit.drive.LocalDriveActivity
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.TvActivity
import com.obvenia.xakerd.season2hit.tv.data.SettingsButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.DatabaseCopier
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * Each test gets a fresh database and a reset StubServer; each test writes its own
     * preferences.
     */
    @Before
    fun fresh() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        forgetDatabase()
        StubServer.reset()
    }

    /**
     * ProcessPhoenix carries the intents to start after the restart in this extra; single() fails
     * unless there is exactly one, and its target class is returned.
     */
    private fun restartTarget(restart: Intent): String =
        restart.getParcelableArrayListExtra<Intent>("phoenix_restart_intents")!!.single().component!!.className

    // START-1
    @Test
    fun launcherOpensTheChosenInterfaceWithTheLink() {
        // With interface_mode 1 the launcher leads to TvActivity with the link passed on as data;
        // with 0 it leads to MainActivity.
        val link = Uri.parse("http://seasonvar.ru/serial-101-Tihaya_gavan.html")
        prefs().edit().putInt("interface_mode", 1).commit()
        val tv = launcher(link)
        assertEquals(TvActivity::class.java.name, tv.component!!.className)
        assertEquals(link, tv.data)
        prefs().edit().putInt("interface_mode", 0).commit()
        assertEquals(MainActivity::class.java.name, launcher().component!!.className)
    }

    // START-2
    @Test
    fun firstStartAsksForTheInterfaceAndRestartsInIt() {
        // With no interface_mode stored the launcher leads to ChangeInterfaceActivity; choosing
        // the second mode stores 1 and restarts through SplashActivity, after which the launcher
        // leads to TvActivity.
        val choice = launcher()
        assertEquals(ChangeInterfaceActivity::class.java.name, choice.component!!.className)
        val screen = Robolectric.buildActivity(ChangeInterfaceActivity::class.java, choice).setup().get()
        screen.findViewById<View>(R.id.secondModeLayout).performClick()
        val restart = awaitStart(ProcessPhoenix::class.java)!!
        assertEquals(1, prefs().getInt("interface_mode", -1))
        assertEquals(SplashActivity::class.java.name, restartTarget(restart))
        assertEquals(TvActivity::class.java.name, launcher().component!!.className)
    }

    // START-2, the other version's choice screen: the phone button stores mode 0 and restarts in the phone interface
    @Test
    fun otherChoiceScreenStoresThePhoneInterfaceAndRestarts() {
        prefs().edit().putInt("interface_mode", 1).commit()
        // The full name selects the ChangeInterfaceActivity of the activity package, a different
        // class from the one imported above.
        val screen = Robolectric.buildActivity(com.obvenia.xakerd.season2hit.activity.ChangeInterfaceActivity::class.java).setup().get()
        screen.findViewById<View>(R.id.firstModeLayout).performClick()
        val restart = awaitStart(ProcessPhoenix::class.java)!!
        assertEquals(0, prefs().getInt("interface_mode", -1))
        assertEquals(SplashActivity::class.java.name, restartTarget(restart))
        assertEquals(MainActivity::class.java.name, launcher().component!!.className)
    }

    // START-3
    @Test
    fun settingThatNeedsARestartOffersIt() {
        prefs().edit().putInt("interface_mode", 1).commit()
        // Opens APPEARANCE from the TV settings row; TvActivity is paused and stopped while
        // SettingActivity runs, and restarting and resuming it brings up the restart alert, whose
        // positive button restarts into TvActivity.
        val tv = startTv()
        val settings = tv.get().openSection(tv.get().getString(R.string.text_setting))
        val row = settings.rows()[0]
        settings.click(row, row.cards().first { (it as SettingsButton).item == SettingsSection.APPEARANCE })
        val open = awaitStart(SettingActivity::class.java)!!
        tv.pause().stop()
        val screen = Robolectric.buildActivity(SettingActivity::class.java, open).setup().get()
        (screen.window.decorView.findByText(screen.getString(R.string.exit_home)) as SwitchCompat).performClick()
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        tv.restart().resume()
        awaitAlert(tv.get().getString(R.string.text_restart_app))!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(TvActivity::class.java.name, restartTarget(awaitStart(ProcessPhoenix::class.java)!!))
    }

    // START-3, "later": the prompt is not repeated and nothing restarts
    @Test
    fun restartLaterIsNotAskedAgain() {
        prefs().edit().putInt("interface_mode", 1).commit()
        val tv = startTv()
        tv.pause()
        // The flag is set between pause and resume, where TvActivity reads it.
        AppSettings.isRestartNeeded = true
        tv.resume()
        awaitAlert(tv.get().getString(R.string.text_restart_app))!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // The negative button clears the flag; after another resume no shown alert may appear and
        // nothing may have started ProcessPhoenix.
        assertTrue(settle { !AppSettings.isRestartNeeded })
        tv.pause().resume()
        // An alert found but no longer showing counts as absent.
        assertNull(awaitAlert(tv.get().getString(R.string.text_restart_app), 1)?.takeIf { it.isShowing })
        assertNull(startedActivities().firstOrNull { it.component?.className == ProcessPhoenix::class.java.name })
    }

    // START-4
    @Test
    fun siteLinkOpensTheSeriesPage() {
        prefs().edit().putInt("interface_mode", 1).commit()
        // The numeric part of the link becomes idSerial and the path urlSerial in the SeasonInfo
        // sent as JSON to PageFilmActivity.
        startTv(Uri.parse("http://seasonvar.ru/serial-102-Tihaya_gavan-2-season.html"))
        val page = awaitStart(PageFilmActivity::class.java)!!
        val info = Gson().fromJson(page.getStringExtra("seasonInfo"), SeasonInfo::class.java)
        assertEquals("serial-102-Tihaya_gavan-2-season.html", info.urlSerial)
        assertEquals("102", info.idSerial)
    }

    /**
     * Grants storage and account permissions, writes one History row and closes the database so
     * the file can be copied. It then backs up the database and preferences files, expecting 0,
     * and deletes the row so only a restore can bring it back.
     */
    private fun backupWithOneHistoryRow() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
        app.database.use {
            insert("History", "idSerial" to 101, "name" to "Тихая гавань", "translate" to "LostFilm",
                "url" to "serial-101-Tihaya_gavan.html", "message" to "6 серия")
        }
        app.database.close()
        assertEquals(0, DatabaseCopier(app).backup("//databases//sh2.db", "//shared_prefs//Preferences.xml"))
        app.database.use { delete("History") }
    }

    // START-5
    @Test
    fun localCopySplashRestoresTheNewestBackup() {
        // auto_sync 1 sends the launcher to LocalDriveActivity; site_cookie, written after the
        // backup, must be gone after the restore, and the single History row must be back.
        prefs().edit().putInt("interface_mode", 1).putInt("auto_sync", 1).commit()
        backupWithOneHistoryRow()
        prefs().edit().putString("site_cookie", "old").commit()
        val next = launcher()
        assertEquals(LocalDriveActivity::class.java.name, next.component!!.className)
        val splash = Robolectric.buildActivity(LocalDriveActivity::class.java, next).setup().get()
        awaitAlert(splash.getString(R.string.restore_from_local_drive))!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(awaitStart(TvActivity::class.java))
        assertEquals(splash.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        assertFalse(prefs().contains("site_cookie"))
        assertEquals(1, app.database.use { select("History").exec { count } })
    }

    // START-5 before storage is allowed: once the user allows it, the restore goes on
    @Test
    fun localCopySplashAsksForStorageThenRestores() {
        // Without granted permissions the restore asks for them; granting them and answering with
        // all-zero results, zero being PackageManager.PERMISSION_GRANTED, lets it go on, and with
        // no backup it reports reserve_copy_not_found and still opens MainActivity.
        prefs().edit().putInt("interface_mode", 0).putInt("auto_sync", 1).commit()
        val splash = Robolectric.buildActivity(LocalDriveActivity::class.java, launcher()).setup().get()
        awaitAlert(splash.getString(R.string.restore_from_local_drive))!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { shadowOf(splash).lastRequestedPermission != null })
        val asked = shadowOf(splash).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size))
        assertNotNull(awaitStart(MainActivity::class.java))
        assertEquals(splash.getString(R.string.reserve_copy_not_found), ShadowToast.getTextOfLatestToast())
    }

    // START-5 without a backup: the toast says so and the interface still opens
    @Test
    fun localCopySplashWithoutBackupSaysSo() {
        prefs().edit().putInt("interface_mode", 0).putInt("auto_sync", 1).commit()
        // Permissions are granted before the splash opens, so the restore goes on at once and
        // finds no backup, as none was written in this test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
        val splash = Robolectric.buildActivity(LocalDriveActivity::class.java, launcher()).setup().get()
        awaitAlert(splash.getString(R.string.restore_from_local_drive))!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertNotNull(awaitStart(MainActivity::class.java))
        assertEquals(splash.getString(R.string.reserve_copy_not_found), ShadowToast.getTextOfLatestToast())
    }
}
