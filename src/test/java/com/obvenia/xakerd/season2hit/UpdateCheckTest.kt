/*
 * Tests the update check against the local StubServer: AppHelper.loadSourceAsync is the start-up
 * path, which chooses the site host and may offer an update, and AppHelper.checkForUpdate is the
 * manual path. Each test builds a SettingActivity on the DATA section as its context, then follows
 * the dialogs, toasts and started intents by polling with waitUntil. setUp resets the server,
 * grants the storage permissions, reloads AppSettings and empties FileProvider's cache, so state
 * from one test does not carry into the next. Failures are produced by pointing siteUrl at a path
 * that answers 404, or by placing a file where the download folder should go.
 */
package com.obvenia.xakerd.season2hit

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.controller.UpdateDataController
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.TvActivity
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.AesCryptographer
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File

// The update check (SYN-14..16): the start-up check with the choice of the site host, the manual
// check, the update dialog and the APK download, and the native update JSON.
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    /**
     * The server starts once for the whole class, and setUp resets it before each test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Granted in setUp for every test; one test denies them again to check the request made before
     * the download.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
    /**
     * The APK is expected inside the app's own cache directory, not in shared storage.
     */
    private val apk get() = File(app.cacheDir, "Season2Hit/app.apk")

    @Before
    fun setUp() {
        StubServer.reset()
        shadowOf(app).grantPermissions(*storage)
        // AppSettings holds static state, so it is reloaded from the preferences and the search
        // flag cleared before each test.
        AppSettings.loadPreferences(prefs(), true)
        AppSettings.isSearchOpen = false
        // FileProvider keeps the roots it read, and every test has its own external storage
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    private fun screen() =
        Robolectric.buildActivity(SettingActivity::class.java, SettingActivity.createIntent(app, SettingsSection.DATA)).setup().get()

    /**
     * Only the newest dialog is checked, and only while it is a showing AlertDialog; a plain
     * spinner Dialog shown after it makes this null.
     */
    private fun updateDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }

    // The update dialog of release 2.5.0 of the stand-in server; "Скачать" saves the APK and opens the installer
    private fun downloadUpdate(screen: Activity): Intent {
        // Checks the offered version and notes, presses the positive button, then waits for the
        // installer to start and checks the saved APK's content.
        assertTrue(waitUntil { updateDialog() != null })
        val dialog = updateDialog()!!
        assertEquals("Доступна новая версия 2.5.0", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals("Новый плеер и исправления", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { shadowOf(screen).peekNextStartedActivity() != null })
        assertEquals("stand-in apk 2.5.0\n", apk.readText())
        // nothing in shared storage, where other apps could replace it before the install
        assertFalse(File(Environment.getExternalStorageDirectory(), "Season2Hit").exists())
        // Pops the installer intent so it is not left in the queue.
        return shadowOf(screen).nextStartedActivity
    }

    /**
     * Compares the exact class, so only a plain Dialog counts; an AlertDialog, which is a
     * subclass, does not count as a spinner.
     */
    private fun spinnerShown() = ShadowDialog.getShownDialogs().any { it.javaClass == Dialog::class.java && it.isShowing }

    // The app server answers the update check with 404
    private fun withUpdateServerGone(block: () -> Unit) {
        val url = AppSettings.siteUrl
        AppSettings.siteUrl = "$url/gone"
        // The finally block puts the URL back even when an assertion inside fails, so later tests
        // use the working server.
        try { block() } finally { AppSettings.siteUrl = url }
    }

    // A file stands where the download folder belongs, so the APK can't be written
    private fun downloadFails(screen: Activity) {
        // A plain file named like the folder stops the APK's parent directory from being created,
        // so the write fails.
        File(app.cacheDir, "Season2Hit").writeText("")
        assertTrue(waitUntil { updateDialog() != null })
        updateDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error) })
        assertFalse(spinnerShown())
        assertNull(shadowOf(screen).peekNextStartedActivity())
    }

    @Test
    fun failedStartUpCheckStillChoosesTheSite() = withUpdateServerGone {
        val screen = screen()
        var site: String? = null
        // The loading dialog is shown first, so the test can check that the failing path closes
        // it.
        AppHelper.loadSourceAsync(screen, prefs(), LoadingDialog(screen).apply { showDialog() }, updateUI = { site = it })
        assertTrue(waitUntil { site != null })
        // The site host is still chosen even though the update check answered 404.
        assertEquals("seasonvar.ru", site)
        assertFalse(spinnerShown())
    }

    @Test
    fun failedManualCheckClosesItsDialogAndSaysSo() = withUpdateServerGone {
        val screen = screen()
        AppHelper.checkForUpdate(screen, LoadingDialog(screen).apply { showDialog() })
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error) })
        assertFalse(spinnerShown())
    }

    @Test
    fun failedManualDownloadClosesItsDialogAndSaysSo() {
        val screen = screen()
        AppHelper.checkForUpdate(screen, LoadingDialog(screen).apply { showDialog() })
        downloadFails(screen)
    }

    @Test
    fun failedStartUpDownloadClosesItsDialogAndSaysSo() {
        val screen = screen()
        AppHelper.loadSourceAsync(screen, prefs(), LoadingDialog(screen))
        downloadFails(screen)
    }

    @Test
    fun startUpCheckChoosesTheSiteAndOffersTheUpdate() {
        val screen = screen()
        // Both are set to 0 so the asserts below prove that 10 and 1 were taken from the server's
        // answer.
        AppSettings.interstitialWindowMinutes = 0
        AppSettings.interstitialLimit = 0
        var site: String? = null
        AppHelper.loadSourceAsync(screen, prefs(), updateUI = { site = it })
        assertTrue(waitUntil { site != null })
        assertEquals("seasonvar.ru", site)
        assertEquals(10, AppSettings.interstitialWindowMinutes)
        assertEquals(1, AppSettings.interstitialLimit)
        val installer = downloadUpdate(screen)
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun withoutAnimeTheVariationServerIsUsedAndTheUpdateWaitsForAutoCheck() {
        val screen = screen()
        // commit writes the values at once, before AppSettings is reloaded from them.
        prefs().edit().putBoolean("no_anime", true).putBoolean("auto_check_update", false)
            .putString("variation_server", "appserver.example/get").commit()
        AppSettings.loadPreferences(prefs(), true)
        var site: String? = null
        AppHelper.loadSourceAsync(screen, prefs(), updateUI = { site = it })
        assertTrue(waitUntil { site != null })
        assertEquals("appserver.example/get", site)
        // Waits 2 seconds and expects no dialog, because auto_check_update is off.
        assertFalse(waitUntil(2) { updateDialog() != null })
    }

    @Test
    fun manualCheckShowsTheUpdateAndDownloadsIt() {
        val screen = screen()
        AppHelper.checkForUpdate(screen, LoadingDialog(screen))
        val installer = downloadUpdate(screen)
        // A content scheme means the installer gets a FileProvider URI and not a raw file path.
        assertEquals("content", installer.data!!.scheme)
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun downloadAsksForStorageAccessFirst() {
        // Permissions are denied before the screen is built.
        shadowOf(app).denyPermissions(*storage)
        val screen = screen()
        AppHelper.checkForUpdate(screen, LoadingDialog(screen))
        assertTrue(waitUntil { updateDialog() != null })
        updateDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A toast explains the request and no APK is written.
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.about_auto_update) })
        assertFalse(apk.exists())
    }

    @Test
    fun nativeUpdateJsonHandsTheAnswerBack() {
        // TvActivity loads native-lib when its class is set up
        Class.forName(TvActivity::class.java.name, true, TvActivity::class.java.classLoader)
        // Asks the server directly, with version code 2400, for the answer that getUpdateJson must
        // hand back.
        val answer = khttp.post(AppSettings.siteUrl + "/api/update_check", json = JSONObject(mapOf("version_code" to "2400"))).jsonObject
        val json = UpdateDataController().getUpdateJson(Gson(), AesCryptographer(), answer)
        // The string forms are compared, so the returned JSON must match the answer field for
        // field, in the same order.
        assertEquals(answer.toString(), json.toString())
    }
}
