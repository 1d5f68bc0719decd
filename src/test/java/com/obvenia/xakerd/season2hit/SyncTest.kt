/*
 * Drives account sync of the local SQLite tables through AppHelper and the settings screen,
 * checked against what StubServer records. Each test starts from a reset server, a deleted
 * database and a fresh login token, fills the synced tables with useTheApp, and then compares
 * three views: data() for the table rows, journal() for the HistoryChanges rows with their sync
 * flags and hashes, and serverLog() for the hashes the server received. Work that finishes through
 * callbacks or toasts is awaited with waitUntil, and the choice dialogs that follow a failed sync
 * are read with choices() and clicked with choose().
 */
package com.obvenia.xakerd.season2hit

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.HistoryChangesQuery
import com.obvenia.xakerd.season2hit.util.NetworkClient
import com.obvenia.xakerd.season2hit.util.NumberProgressDialog
import com.obvenia.xakerd.season2hit.util.addFavorite
import com.obvenia.xakerd.season2hit.util.removeFavorite
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

// Account sync (SYN-1..8): the change journal, upload, the check after login, restore, the two
// overwrites, the choice after a failed sync and the settings export, against the stand-in server.
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    /**
     * The server starts once per class; setUp only resets its stored state between tests.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * This is the Robolectric application that each database and preferences call in this class
     * goes through.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These are the tables that data() snapshots. HistoryChanges is left out of this list and is
     * compared through journal() instead.
     */
    private val tables = listOf("Favorite", "FavoriteMovie", "SeeLater", "MarkMovie", "Mark", "History", "HistoryMovie")

    /**
     * The server reset comes before the token request, so the token belongs to an account with an
     * empty sync log, and forgetDatabase runs before any test writes a row.
     */
    @Before
    fun setUp() {
        StubServer.reset()
        forgetDatabase()
        settings(autoCorrect = false)
        // Only the first element of authorize's result is kept; it is the token that serverLog()
        // and the sync calls look the account up by.
        AppSettings.shHash = NetworkClient.authorize("user@example.org", "user-pass").first
        AppSettings.shUser = "user@example.org"
    }

    // The settings switches: the sync problem is fixed without asking, the site's favourites are left alone
    private fun settings(autoCorrect: Boolean) {
        // AppSettings reads these switches in loadPreferences, so each change made through this
        // helper is followed by a reload; otherwise the sync code would act on the values it read
        // earlier.
        prefs().edit().putBoolean("auto_correct_sync_problem", autoCorrect).putBoolean("auto_elevation", false).commit()
        AppSettings.loadPreferences(prefs())
    }

    // A new install: the open helper is forgotten and sh2.db is gone
    private fun forgetDatabase() {
        // Reflection reaches the helper's static instance field. The cached helper is closed
        // before the field is nulled, and only then is the file deleted, so the old open helper is
        // neither reused nor left holding the deleted file.
        val field = SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as SeasonDatabaseHelper?)?.close()
        field.set(null, null)
        app.deleteDatabase("sh2.db")
    }

    /**
     * Builds SettingActivity from its own createIntent and runs it to the resumed state. The DATA
     * section is the default; the login and settings export tests pass AUTHORITY_SH.
     */
    private fun screen(section: SettingsSection = SettingsSection.DATA) =
        Robolectric.buildActivity(SettingActivity::class.java, SettingActivity.createIntent(app, section)).setup().get()

    /**
     * Flattens the view tree depth first and keeps only the leaves. That is enough for Button and
     * EditText, which are not ViewGroups.
     */
    private fun views(root: View): List<View> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /**
     * single() throws unless exactly one button has this text, so a missing or duplicated label
     * fails the test right here.
     */
    private fun button(screen: SettingActivity, text: String) =
        views(screen.window.decorView).filterIsInstance<Button>().single { it.text.toString() == text }

    // What a user leaves in the synced tables: rows in all of them, one changed, one removed
    private fun useTheApp(marks: Int = 1, id: Int = 10) = app.database.use {
        // With marks = 120 this gives 120 Mark rows, named "1 Серия" to "120 Серия" and with
        // lastDuration 1000 to 120000.
        for (i in 1..marks)
            insert("Mark", "idSerial" to id, "name" to "$i Серия", "translate" to "LostFilm", "lastDuration" to 1000L * i, "number" to i, "endBool" to 0)
        insert("Favorite", "idSerial" to id, "name" to "Тихая гавань", "translate" to "LostFilm", "url" to "serial-$id.html", "number" to 1)
        update("Favorite", "number" to 2).whereArgs("idSerial = $id").exec()
        insert("History", "idSerial" to id, "name" to "Тихая гавань", "translate" to "LostFilm", "url" to "serial-$id.html", "message" to "5 серия")
        insert("SeeLater", "idSerial" to id + 1, "name" to "Северный ветер", "url" to "serial-${id + 1}.html")
        insert("SeeLater", "idSerial" to id + 2, "name" to "Кухня на углу", "url" to "serial-${id + 2}.html")
        // The second SeeLater row is deleted right after it is inserted, so the table ends with
        // one row even though both an insert and a delete happened.
        delete("SeeLater", "idSerial = ${id + 2}")
        insert("FavoriteMovie", "movieId" to id + 7, "translateId" to 2, "data" to "2024", "name" to "Фильм", "original_name" to "Film")
        insert("HistoryMovie", "movieId" to id + 8, "translateId" to 3, "data" to "2023", "name" to "Кино", "original_name" to "Movie")
        insert("MarkMovie", "idMovie" to id + 7, "translateId" to 2, "lastDuration" to 5000L, "qualty" to "720")
    }

    /**
     * Maps each table name to its rows in _id order, with every column read as a string. Two
     * snapshots are equal only when every row matches, _id included, so a restore must reproduce
     * the ids as well as the content.
     */
    private fun data() = tables.associateWith { table ->
        app.database.use {
            rawQuery("SELECT * FROM $table ORDER BY _id", null).use { c ->
                generateSequence { if (c.moveToNext()) (0 until c.columnCount).map { c.getString(it) } else null }.toList()
            }
        }
    }

    /**
     * Returns the HistoryChanges rows in _id order, parsed by HistoryChangesQuery. The tests read
     * their action, tableName, sync flag and hash.
     */
    private fun journal() = app.database.use { select("HistoryChanges").orderBy("_id").exec(HistoryChangesQuery) }

    // The change hashes the stand-in server stores for the account, in upload order
    private fun serverLog(): List<String> {
        // The class is looked up through the system class loader rather than the import, and its
        // private LOCK and syncLogs fields are read by reflection.
        val server = Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader())
        fun field(name: String) = server.getDeclaredField(name).apply { isAccessible = true }.get(null)
        // The log is read while holding the server's own LOCK object.
        synchronized(field("LOCK")) {
            @Suppress("UNCHECKED_CAST")
            val log = (field("syncLogs") as Map<String, List<Map<String, Any?>>>)[AppSettings.shHash].orEmpty()
            return log.map { (it["history"] as Map<*, *>)["hash"] as String }
        }
    }

    // The hash the stand-in server's last restore started from
    private fun restoreFrom(): String {
        // This reads the server's private restoreFrom field by reflection through the same system
        // class loader.
        val server = Class.forName("stubserver.StubServer", true, ClassLoader.getSystemClassLoader())
        return server.getDeclaredField("restoreFrom").apply { isAccessible = true }.get(null) as String
    }

    /**
     * The callback sets done, and waitUntil(60) runs the main looper for up to 60 seconds until it
     * does. If the callback never runs, the assertion fails.
     */
    private fun upload(screen: SettingActivity) {
        var done = false
        AppHelper.syncWithAccount(screen, NumberProgressDialog(screen)) { done = true }
        assertTrue(waitUntil(60) { done })
    }

    /**
     * Returns the list labels of the latest dialog. It returns an empty list when there is no
     * dialog, when the dialog is not an AlertDialog, or when it is no longer showing, so tests can
     * poll for a choice and also assert that none is offered.
     */
    private fun choices(): List<String> {
        val dialog = ShadowDialog.getLatestDialog() as? AlertDialog ?: return emptyList()
        val adapter = dialog.takeIf { it.isShowing }?.listView?.adapter ?: return emptyList()
        return (0 until adapter.count).map { adapter.getItem(it).toString() }
    }

    private fun choose(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The item is clicked at the index its label has in the list; a label that is not present
        // gives index -1.
        dialog.listView.performItemClick(null, choices().indexOf(text), 0L)
    }

    @Test
    fun everyFavouriteChangeIsQueuedForTheAccount() {
        addFavorite(app, "10", "Тихая гавань", "serial-10.html")
        removeFavorite(app, "10")
        val journal = journal()
        // Adding and then removing one favourite leaves three journal rows with actions 0, 1 and
        // 2, all for Favorite and none of them sent yet.
        assertEquals(listOf(0, 1, 2), journal.map { it.action })
        assertTrue(journal.all { it.tableName == "Favorite" && it.sync == 0 })
    }

    @Test
    fun uploadSendsEveryPendingChangeToTheAccount() {
        val screen = screen()
        useTheApp()
        upload(screen)
        assertEquals("Успешно выполнено", ShadowToast.getTextOfLatestToast())
        val journal = journal()
        assertTrue(journal.all { it.sync == 1 })
        // The server log must equal the journal's hashes in the same order, so every pending
        // change went up exactly once, in journal order.
        assertEquals(journal.map { it.hash }, serverLog())
    }

    @Test
    fun laterUploadsFollowOnFromTheLastSyncedChange() {
        val screen = screen()
        useTheApp()
        upload(screen)
        // The second batch uses id 40 after the first upload. Because the log must still equal the
        // whole journal, the second upload may send only the entries added after the last synced
        // one; resending the first batch would duplicate hashes.
        useTheApp(id = 40)
        ShadowToast.reset()
        upload(screen)
        assertEquals("Успешно выполнено", ShadowToast.getTextOfLatestToast())
        assertEquals(journal().map { it.hash }, serverLog())
    }

    @Test
    fun restoreAsksForWhatFollowsTheLastSyncedChange() {
        val screen = screen()
        useTheApp()
        upload(screen)
        var done = false
        AppHelper.restoreFromAccount(screen, 1, null) { done = true }
        assertTrue(waitUntil(60) { done })
        // The restore must start from the hash of the newest journal entry, the last change
        // already synced.
        assertEquals(journal().last().hash, restoreFrom())
    }

    @Test
    fun restoreIntoAFreshInstallGivesTheSameRows() {
        val screen = screen()
        // A 120-row Mark table makes this restore carry far more rows than the other tests.
        useTheApp(marks = 120)
        upload(screen)
        val rows = data()
        val journal = journal()
        forgetDatabase()
        var done = false
        AppHelper.restoreFromAccount(screen, 1, NumberProgressDialog(screen)) { done = true }
        assertTrue(waitUntil(60) { done })
        assertEquals(rows, data())
        // The journal comes back too, row by row, with the same hashes and sync flags.
        assertEquals(journal, journal())
    }

    @Test
    fun restoreFinishesOnAnEmptyAccountAndWaitsForUnsentChanges() {
        val screen = screen()
        var done = false
        // Against an account with no uploads, the restore still reaches its callback.
        AppHelper.restoreFromAccount(screen, 1, null) { done = true }
        assertTrue(waitUntil { done })
        useTheApp()
        val rows = data()
        done = false
        AppHelper.restoreFromAccount(screen, 1, null) { done = true }
        // Once there are local changes that were never sent, the callback must not run within 3
        // seconds, and the rows must stay as they were.
        assertFalse(waitUntil(3) { done })
        assertEquals(rows, data())
    }

    @Test
    fun loginOnAFreshInstallRestoresTheAccount() {
        useTheApp()
        upload(screen())
        val rows = data()
        forgetDatabase()
        // With shHash cleared, the app has no token, and only the login below provides one.
        AppSettings.shHash = ""
        val screen = screen(SettingsSection.AUTHORITY_SH)
        val fields = views(screen.window.decorView).filterIsInstance<EditText>()
        fields.single { it.hint.toString() == "Email" }.setText("user@example.org")
        fields.single { it.hint.toString() == "Пароль" }.setText("user-pass")
        button(screen, "Вход").performClick()
        // The login itself starts the restore; this waits for the toast it shows before waiting
        // for the rows.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Подождите, идет восстановление данных с аккаунта!" })
        assertTrue(waitUntil { data() == rows })
    }

    @Test
    fun accountCheckUploadsToAnEmptyAccountAndAsksWhenBothHoldData() {
        val screen = screen()
        useTheApp()
        // With the account empty, the check uploads and ends with the success toast.
        AppHelper.checkAccountSync(screen, NumberProgressDialog(screen))
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Успешно выполнено" })
        assertEquals(journal().map { it.hash }, serverLog())
        // A second check with data both here and on the account must offer three choices instead
        // of uploading.
        AppHelper.checkAccountSync(screen, NumberProgressDialog(screen))
        assertTrue(waitUntil {
            choices() == listOf("Восстановить данные с аккаунта SeasonHit", "Синхронизировать текущие данные", "Ничего не делать")
        })
    }

    @Test
    fun syncButtonPutsThisInstallsDataOnTheAccount() {
        useTheApp()
        upload(screen())
        forgetDatabase()
        // The database is recreated with id 30, so this install's rows differ from those already
        // on the account.
        useTheApp(id = 30)
        val screen = screen(SettingsSection.AUTHORITY_SH)
        // Opening the AUTHORITY_SH section raises an AlertDialog by itself here. The test waits
        // for it and then presses its positive button.
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        ShadowToast.reset()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil(60) { ShadowToast.getTextOfLatestToast() == "Успешно выполнено" })
        val journal = journal()
        assertTrue(journal.all { it.sync == 1 })
        assertEquals(journal.map { it.hash }, serverLog())
    }

    @Test
    fun accountDataReplacesThisInstallsData() {
        val screen = screen()
        useTheApp()
        upload(screen)
        val rows = data()
        forgetDatabase()
        useTheApp(id = 30)
        var done = false
        AppHelper.replaceLocalWithAccountData(screen, NumberProgressDialog(screen)) { done = true }
        assertTrue(waitUntil(60) { done })
        assertEquals(rows, data())
    }

    @Test
    fun failedSyncLetsTheUserPutTheAccountDataFirst() {
        val screen = screen()
        useTheApp()
        upload(screen)
        val rows = data()
        forgetDatabase()
        useTheApp(id = 30)
        // The second argument is left out here, so no completion callback is passed; the outcome
        // is read from the dialog instead.
        AppHelper.syncWithAccount(screen, NumberProgressDialog(screen))
        assertTrue(waitUntil {
            choices() == listOf("Приоритет: Данные на аккаунте SeasonHit", "Приоритет: Текущие данные", "Ничего не делать")
        })
        // Putting the account first replaces the id-30 rows with the uploaded ones.
        choose("Приоритет: Данные на аккаунте SeasonHit")
        assertTrue(waitUntil(60) { data() == rows })
    }

    @Test
    fun failedSyncCorrectsItselfOrPutsTheCurrentDataFirst() {
        val screen = screen()
        useTheApp()
        upload(screen)
        val rows = data()
        forgetDatabase()
        useTheApp(id = 30)
        settings(autoCorrect = true)
        AppHelper.syncWithAccount(screen, NumberProgressDialog(screen))
        // With auto_correct_sync_problem on, the same conflict ends with the account's rows and no
        // choice dialog.
        assertTrue(waitUntil(60) { data() == rows })
        assertTrue(choices().isEmpty())

        // the account is emptied elsewhere: this install's synced journal no longer matches it
        StubServer.reset()
        settings(autoCorrect = false)
        AppHelper.syncWithAccount(screen, NumberProgressDialog(screen))
        assertTrue(waitUntil { choices().isNotEmpty() })
        choose("Приоритет: Текущие данные")
        // Putting the current data first must upload this install's whole journal to the now empty
        // account; the non-empty check keeps an empty log from matching an empty journal.
        assertTrue(waitUntil(60) { serverLog().isNotEmpty() && serverLog() == journal().map { it.hash } })
    }

    @Test
    fun settingsExportedToTheAccountComeBackOnImport() {
        // The token is also written as sh_hash in the preferences. id_video is stored as a Long,
        // and the check after import reads it back as a Long.
        prefs().edit().putString("sh_hash", AppSettings.shHash).putInt("theme", 2).putBoolean("auto_next", true)
            .putLong("id_video", 101005L).commit()
        val screen = screen(SettingsSection.AUTHORITY_SH)
        button(screen, "Экспортировать настройки").performClick()
        // Export ends with a toast reading "200".
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "200" })
        // Local values are changed after the export, so the checks below pass only if the import
        // brings back theme 2 and auto_next.
        prefs().edit().putInt("theme", 0).remove("auto_next").commit()
        ShadowToast.reset()
        button(screen, "Импортировать настройки").performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "200" })
        assertEquals(2, prefs().getInt("theme", -1))
        assertTrue(prefs().getBoolean("auto_next", false))
        // the last episode keeps its type, so reopening it reads it back
        assertEquals(101005L, prefs().getLong("id_video", 0))
        // Import also sets preferences_updated in the separate AdditionalPreferences file.
        assertTrue(app.getSharedPreferences("AdditionalPreferences", 0).getBoolean("preferences_updated", false))
    }

    @Test
    fun importWithNothingExportedKeepsTheSettings() {
        prefs().edit().putString("sh_hash", AppSettings.shHash).putInt("theme", 2).commit()
        val screen = screen(SettingsSection.AUTHORITY_SH)
        button(screen, "Импортировать настройки").performClick()
        // With nothing exported for this account, import shows "404" and theme keeps its value of
        // 2.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "404" })
        assertEquals(2, prefs().getInt("theme", -1))
    }
}
