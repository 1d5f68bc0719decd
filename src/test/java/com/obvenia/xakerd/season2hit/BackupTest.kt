/*
 * Robolectric tests that press real buttons of SettingActivity's data section and check what each
 * backup or restore action leaves behind: the zip file, the restored preferences XML or the
 * Favorite rows. Each press waits for the toast the action ends with before reading results. setUp
 * clears the database helpers' singletons, grants storage and account permissions and resets the
 * restart flag, so no test sees state from an earlier one. The legacy test builds an encrypted old
 * database itself before asking the screen to import it.
 */
package com.obvenia.xakerd.season2hit

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.obvenia.xakerd.season2hit.drive.BackupGoogleDriveActivity
import com.obvenia.xakerd.season2hit.drive.RestoreGoogleDriveActivity
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.sync.DatabaseHelper
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.util.Properties
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// Backup and restore (SYN-9..13): the zip in the backup folder, its restore, the Drive copy, the
// Drive account and the legacy app's data, from the settings screen's data section.
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    companion object {
        // the settings screen asks the app server for the account's name
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so it is resolved on each use against the external storage directory of the
     * running test.
     */
    private val backupDir get() = File(Environment.getExternalStorageDirectory(), "Season2Hit")
    private val drivePrefs get() = app.getSharedPreferences("GoogleDrivePreferences", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Clearing each helper's static instance field by reflection makes the next use create a
        // new helper, so none carries over from an earlier test.
        for (helper in listOf(SeasonDatabaseHelper::class.java, DatabaseHelper::class.java))
            helper.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
        // The legacy import raises this flag; resetting it keeps the wait in
        // legacyDataMovesIntoTheDatabase from passing on a value left by another test.
        AppSettings.isRestartNeeded = false
    }

    /**
     * Opens SettingActivity on its data section, taken through the whole Robolectric lifecycle,
     * and returns the activity.
     */
    private fun screen() =
        Robolectric.buildActivity(SettingActivity::class.java, SettingActivity.createIntent(app, SettingsSection.DATA)).setup().get()

    /**
     * Walks the view tree depth first and collects every Button in child order.
     */
    private fun buttons(root: View): List<Button> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { buttons(root.getChildAt(it)) }
        else listOfNotNull(root as? Button)

    /**
     * single fails the test when no button or more than one carries the text, so each label used
     * here must be unique on the screen.
     */
    private fun button(screen: Activity, text: Int) = buttons(screen.window.decorView).single { it.text.toString() == app.getString(text) }

    // Presses a button of the data section and waits for the toast it ends with
    private fun press(screen: Activity, text: Int, toast: Int = R.string.success) {
        // Cleared first, so a matching toast from an earlier press cannot satisfy the wait.
        ShadowToast.reset()
        button(screen, text).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(toast) })
    }

    /**
     * One Favorite row derived from id: id 10 gives name ending in 10, url serial-10.html and
     * number 1.
     */
    private fun favourite(id: Int) = app.database.use {
        insert("Favorite", "idSerial" to id, "name" to "Сериал $id", "url" to "serial-$id.html", "number" to 1)
    }

    /**
     * Reads idSerial in _id order, so the list follows insertion order; the sequence ends when
     * moveToNext returns false.
     */
    private fun ids(db: SQLiteDatabase, table: String) =
        db.rawQuery("SELECT idSerial FROM $table ORDER BY _id", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
        }

    private fun favourites() = app.database.use { ids(this, "Favorite") }

    @Test
    fun backupButtonZipsTheDatabaseAndTheSettings() {
        favourite(10)
        prefs().edit().putInt("theme", 2).commit()
        press(screen(), R.string.text_create_backup)
        // single also checks that one press writes exactly one file to the backup folder.
        val zip = backupDir.listFiles()!!.single()
        // The name must be DataBackup_ followed by digits, underscores and hyphens only, as in
        // DataBackup_2020-01-01_00-00-00.zip used further down.
        assertTrue(zip.name, zip.name.matches(Regex("DataBackup_[0-9_-]+\\.zip")))
        // Reads every entry fully into memory, keyed by its path inside the zip.
        val entries = ZipFile(zip).use { z -> z.entries().toList().associate { it.name to z.getInputStream(it).readBytes() } }
        // Exactly these two entries, the database and the preferences file, and nothing else.
        assertEquals(setOf("databases/sh2.db", "shared_prefs/Preferences.xml"), entries.keys)
        // The database bytes go to a scratch file that is opened read-only, so the check reads the
        // backup and not the live database.
        val copy = File(app.cacheDir, "copy.db").apply { writeBytes(entries.getValue("databases/sh2.db")) }
        SQLiteDatabase.openDatabase(copy.path, null, SQLiteDatabase.OPEN_READONLY).use { assertEquals(listOf(10), ids(it, "Favorite")) }
        // Checked as the raw XML the platform writes for an int preference.
        assertTrue(String(entries.getValue("shared_prefs/Preferences.xml")).contains("name=\"theme\" value=\"2\""))
    }

    @Test
    fun restoreButtonPutsTheLatestBackupBack() {
        favourite(10)
        prefs().edit().putInt("theme", 2).commit()
        val screen = screen()
        press(screen, R.string.text_create_backup)
        // Both the table and the setting change after the backup, so the restore has to undo both.
        app.database.use { delete("Favorite") }
        favourite(20)
        prefs().edit().putInt("theme", 0).commit()
        press(screen, R.string.text_restore_data)
        assertEquals(listOf(10), favourites())
        // Read from disk rather than through prefs(), so the check sees the file the restore
        // wrote.
        assertTrue(File(app.applicationInfo.dataDir, "shared_prefs/Preferences.xml").readText().contains("name=\"theme\" value=\"2\""))
    }

    @Test
    fun restoreSaysWhenThereIsNoBackupAndTakesTheChosenOneWithoutItsSettings() {
        val screen = screen()
        // With an empty backup folder the restore ends with the not-found toast instead of
        // success.
        press(screen, R.string.text_restore_data, R.string.reserve_copy_not_found)
        favourite(10)
        prefs().edit().putInt("theme", 2).commit()
        press(screen, R.string.text_create_backup)
        // Renaming gives the first backup an older timestamp, so the backup made next, holding
        // only row 20, is the latest.
        backupDir.listFiles()!!.single().renameTo(File(backupDir, "DataBackup_2020-01-01_00-00-00.zip"))
        app.database.use { delete("Favorite") }
        favourite(20)
        press(screen, R.string.text_create_backup)
        // theme 0 must survive the chosen restore, which shows that with is_data_preferences false
        // the backup's settings are not applied.
        prefs().edit().putInt("theme", 0).putBoolean("is_data_preferences", false).commit()
        button(screen, R.string.text_restore_special_data).performClick()
        val selector = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // The chooser shows each backup by the timestamp part of its name, and the renamed older
        // one comes first.
        assertEquals("2020-01-01_00-00-00", selector.items[0].toString())
        ShadowToast.reset()
        // Picking the older backup must bring back row 10, not the 20 of the latest one.
        selector.clickOnItem(0)
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.success) })
        assertEquals(listOf(10), favourites())
        assertTrue(File(app.applicationInfo.dataDir, "shared_prefs/Preferences.xml").readText().contains("name=\"theme\" value=\"0\""))
    }

    @Test
    fun driveKeepsTheNewestBackupAndGivesItBack() {
        // Stores the account the Drive activities use; with no Drive copy yet, the restore
        // activity reports not found.
        drivePrefs.edit().putString("account", "user@gmail.com").commit()
        Robolectric.buildActivity(RestoreGoogleDriveActivity::class.java).setup()
        assertEquals(app.getString(R.string.reserve_copy_not_found), ShadowToast.getTextOfLatestToast())
        favourite(10)
        val screen = screen()
        press(screen, R.string.text_create_backup)
        val backup = backupDir.listFiles()!!.single()
        ShadowToast.reset()
        Robolectric.buildActivity(BackupGoogleDriveActivity::class.java).setup()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.data_google_drive_create_success) })
        // The Drive copy kept in a per-account folder under the app's files directory must match
        // the local zip byte for byte.
        assertArrayEquals(backup.readBytes(), File(app.filesDir, "drive/user@gmail.com/Season2HitData.zip").readBytes())
        // A second upload finds the existing copy and reports an update instead of a creation.
        Robolectric.buildActivity(BackupGoogleDriveActivity::class.java).setup()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.data_google_drive_update_success) })

        // Removing the local zip and the rows leaves the Drive copy as the only source the restore
        // can use.
        backup.delete()
        app.database.use { delete("Favorite") }
        // With is_google_drive true the restore button starts RestoreGoogleDriveActivity instead
        // of restoring from the backup folder.
        prefs().edit().putBoolean("is_google_drive", true).commit()
        ShadowToast.reset()
        button(screen, R.string.text_restore_data).performClick()
        val restore = shadowOf(screen).nextStartedActivity
        assertEquals(RestoreGoogleDriveActivity::class.java.name, restore.component!!.className)
        // Robolectric only records the started intent, so the restore activity is built from it
        // here.
        Robolectric.buildActivity(RestoreGoogleDriveActivity::class.java, restore).setup()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.success) })
        assertEquals(listOf(10), favourites())
    }

    @Test
    fun chosenDriveAccountIsShownAndCanBeForgotten() {
        val screen = screen()
        val choose = button(screen, R.string.text_change_account)
        choose.performClick()
        // The account picker's result is delivered directly, carrying the chosen name under
        // authAccount.
        val picker = shadowOf(screen).nextStartedActivityForResult
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("authAccount", "user@gmail.com"))
        assertEquals("user@gmail.com", drivePrefs.getString("account", ""))
        // After a choice the button shows the account name in place of its label.
        assertEquals("user@gmail.com", choose.text.toString())

        button(screen, R.string.clear_drive_id).performClick()
        // Confirming the dialog removes the stored account, and the button goes back to its label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { !drivePrefs.contains("account") })
        assertEquals(app.getString(R.string.text_change_account), choose.text.toString())
    }

    // The legacy app's backup: its sh1.db encrypted with the app's AES key
    private fun legacyBackup() {
        val legacy = File(app.cacheDir, "legacy.db")
        SQLiteDatabase.openOrCreateDatabase(legacy, null).use {
            // Lower-case tables with text idSerial columns give the old layout that the import has
            // to convert.
            it.execSQL("CREATE TABLE favorite (_id INTEGER PRIMARY KEY, idSerial TEXT, name TEXT, urlSerial TEXT, translate TEXT, number INTEGER)")
            it.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY, idSerial TEXT, name TEXT, translate TEXT, urlSerial TEXT, last TEXT)")
            it.execSQL("CREATE TABLE mark (_id INTEGER PRIMARY KEY, idSerial TEXT, name TEXT, translate TEXT, lastDuration TEXT)")
            it.execSQL("INSERT INTO favorite VALUES (1, '10', 'Тихая гавань', 'serial-10.html', 'LostFilm', 5)")
            it.execSQL("INSERT INTO history VALUES (1, '11', 'Северный ветер', 'LostFilm', 'serial-11.html', '4 серия')")
            it.execSQL("INSERT INTO mark VALUES (1, '10', '3 Серия', 'LostFilm', '1200')")
            it.version = 8
        }
        // The key is read from the same aes.properties resource as AesCryptographer, as a hex
        // string turned into bytes two digits at a time.
        val props = Properties().apply { AesCryptographer::class.java.getResourceAsStream("/aes.properties")!!.use { load(it) } }
        val key = props.getProperty("key").trim().chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val iv = ByteArray(16) { it.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
        // The IV is written in front of the ciphertext, so the reader takes the first 16 bytes as
        // IV and decrypts the rest.
        File(Environment.getExternalStorageDirectory(), "SeasonHit/Data").apply { mkdirs() }
            .resolve("data0").writeBytes(iv + cipher.doFinal(legacy.readBytes()))
    }

    @Test
    fun legacyDataMovesIntoTheDatabase() {
        // The import must remove this stored cookie; the final assertion checks that.
        prefs().edit().putString("site_cookie", "cookie").commit()
        favourite(99)
        val screen = screen()
        // With no legacy file yet, the import reports not found and leaves the current favourites
        // untouched.
        press(screen, R.string.text_restore_old_data, R.string.reserve_copy_not_found)
        assertEquals(listOf(99), favourites())

        legacyBackup()
        // The legacy import ends with its own toast and only then raises the restart flag, hence
        // the second wait.
        press(screen, R.string.text_restore_old_data, R.string.reserve_copy_restore)
        assertTrue(waitUntil { AppSettings.isRestartNeeded })
        app.database.use {
            // Favourite 99 is gone: the imported rows replace what was there, favourite 10 also
            // lands in FavoriteMessage, and history gives 11.
            assertEquals(listOf(10), ids(this, "Favorite"))
            assertEquals(listOf(10), ids(this, "FavoriteMessage"))
            assertEquals(listOf(11), ids(this, "History"))
            rawQuery("SELECT idSerial, name, lastDuration, number FROM Mark", null).use { c ->
                assertTrue(c.moveToFirst())
                // Values come back as text; number reads 3, the same as the episode number leading
                // the legacy mark's name.
                assertEquals(listOf("10", "3 Серия", "1200", "3"), (0..3).map { c.getString(it) })
            }
        }
        assertFalse(prefs().contains("site_cookie"))
    }
}
