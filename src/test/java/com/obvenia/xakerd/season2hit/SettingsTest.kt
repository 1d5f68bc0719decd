/*
 * Drives the settings activity, the about and server check activities and the TV browse screen
 * under Robolectric against StubServer, and checks what each action writes to the shared
 * preferences and to AppSettings. Each test starts from the state set in started(): Glide torn
 * down, the stub server reset, the database helper's cached instance cleared and AppSettings
 * reloaded from the preferences. This keeps one test's session or database from reaching the next.
 * The private helpers find views by walking the whole view tree rather than by id. After a step,
 * settle() runs the main looper for 100 ms, so posted work such as spinner callbacks and dialogs
 * has happened before an assertion reads its result.
 */
package com.obvenia.xakerd.season2hit

import com.obvenia.xakerd.season2hit.fragment.ServerListFragment
import com.bumptech.glide.Glide
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.fragment.AboutProgramActivity
import com.obvenia.xakerd.season2hit.fragment.CheckServerActivity
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.service.ServiceNotification
import com.obvenia.xakerd.season2hit.settings.FilterSettingsFragment
import com.obvenia.xakerd.season2hit.tv.MainMenuSection
import com.obvenia.xakerd.season2hit.tv.TvActivity
import com.obvenia.xakerd.season2hit.tv.TvBrowseFragment
import com.obvenia.xakerd.season2hit.tv.TypedIconHeaderItem
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.NetworkClient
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.time.Duration

// The settings screen and its sections, the about and server check screens, the site's
// news-feed filter and kids mode, opened as the program opens them.


private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Depth-first flattening: a group comes before its children and a leaf yields a one-element list,
 * so the result includes the root itself.
 */
private fun views(root: View): List<View> =
    if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

/**
 * Buttons and EditTexts extend TextView, so their texts are collected too; the dialog's window
 * must exist, which holds once the dialog has been shown.
 */
private fun texts(dialog: Dialog) = views(dialog.window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Every view of the activity's window, the set the lookups below search.
 */
private fun Activity.all() = views(window.decorView)

/**
 * Resolves the resource string and matches the switch by that text.
 */
private fun Activity.switch(label: Int) = switch(getString(label))

/**
 * first throws NoSuchElementException when no switch has exactly this text, so the test fails at
 * the lookup rather than at a later assertion.
 */
private fun Activity.switch(text: String) = all().filterIsInstance<SwitchCompat>().first { it.text == text }

/**
 * SwitchCompat is also a Button, so a switch with this same text would match as well; the first in
 * tree order wins.
 */
private fun Activity.button(text: String) = all().filterIsInstance<Button>().first { it.text.toString() == text }

/**
 * Matches on the hint; the first field in tree order with that hint is returned.
 */
private fun Activity.field(hint: String) = all().filterIsInstance<EditText>().first { it.hint == hint }

// the status line of an account section: the one plain TextView the section adds
private fun Activity.status() = findViewById<ViewGroup>(ViewIds.layoutSettings).let(::views).first { it.javaClass == TextView::class.java } as TextView

// picks an entry of the spinner under the label, as a tap on the drop-down does
private fun Activity.pick(label: Int, position: Int) {
    // Finds the label whose text equals the resource string, then takes its parent's second child
    // as the spinner, so the label and the spinner must share a parent with the spinner at index
    // 1, or the cast fails.
    val spinner = views(findViewById(ViewIds.layoutSettings)).filterIsInstance<TextView>().first { it.text == getString(label) }
        .let { (it.parent as ViewGroup).getChildAt(1) as Spinner }
    // the two-argument form, as the screen sets its spinners: Robolectric's one-argument form
    // reports the choice before the spinner has laid out its item
    spinner.setSelection(position, false)
    // Lets the selection listener run and save the choice before the caller reads the preferences.
    settle()
}

/**
 * Measures and lays the list out at a fixed 480 by 2400 pixels so the RecyclerView binds its rows
 * without a real layout pass; a row that does not fit in that height is not bound and the !! below
 * throws.
 */
private fun RecyclerView.row(position: Int): View {
    measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY))
    layout(0, 0, 480, 2400)
    return findViewHolderForAdapterPosition(position)!!.itemView
}

/**
 * With no section the settings list opens; otherwise SettingActivity.createIntent builds an intent
 * that opens that section directly.
 */
private fun settings(section: SettingsSection? = null): SettingActivity {
    val intent = if (section == null) Intent(app, SettingActivity::class.java) else SettingActivity.createIntent(app, section)
    return Robolectric.buildActivity(SettingActivity::class.java, intent).setup().get().also { settle() }
}

/**
 * Defaults to a plain intent for the class; setup() takes the activity through create, start and
 * resume before settle() lets posted work run.
 */
private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
    Robolectric.buildActivity(cls, intent).setup().get().also { settle() }

/**
 * Each test builds its own activities; the server is started once for the class and only reset
 * between tests.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    @Before
    fun started() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        StubServer.reset()
        // Clears the private static instance field of SeasonDatabaseHelper by reflection, so the
        // next use builds a new helper rather than reusing one from an earlier test.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // what the start does before any of these screens: the settings read from the preferences
        // and the site host the update check picks from the stand-in server
        AppSettings.loadPreferences(prefs(), true)
        // The host that row 0 of the server check shows; the news filter failure test swaps it for
        // port 1 on the same host.
        AppSettings.currentServer = "seasonvar.ru"
        // Both flags are static and would otherwise carry over; a true isRestartNeeded left by the
        // appearance test would break the player test's assertFalse.
        AppSettings.isSearchOpen = false
        AppSettings.isRestartNeeded = false
    }

    // SET-1
    @Test
    fun settingsListOpensASectionAndBackReloadsTheSettings() {
        // The row titles, each bound through row(), must equal the setting_item array in order.
        val activity = settings()
        val list = activity.findViewById<RecyclerView>(ViewIds.listSettings)
        assertEquals(app.resources.getStringArray(R.array.setting_item).toList(), (0 until list.adapter!!.itemCount).map {
            (list.row(it).findViewById<TextView>(R.id.textSettingName)).text.toString()
        })
        // Row 1 opens a section inside the same activity, seen in the action bar subtitle.
        list.row(1).performClick()
        assertEquals("Плеер", activity.supportActionBar!!.subtitle)
        activity.switch(R.string.text_auto_next).performClick()
        // The switch writes the preference at once, while AppSettings.autoNext is checked only
        // after the activity finishes, so the reload on leaving is covered too.
        assertFalse(prefs().getBoolean("auto_next", true))

        // The first back press returns from the section to the list without finishing; the second
        // finishes the activity.
        activity.onBackPressed()
        assertEquals(View.VISIBLE, list.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(AppSettings.autoNext)
    }

    @Test
    fun switchesShowTheSettingsInForce() {
        // Both values come from loadPreferences in started(), one true and one false, so a switch
        // stuck in either state fails.
        assertTrue(AppSettings.noRepeatUpdate)
        assertTrue(settings(SettingsSection.FUNCTIONALITY).switch(R.string.no_repeat_update).isChecked)
        assertFalse(AppSettings.googleDrive)
        assertFalse(settings(SettingsSection.DATA).switch(R.string.text_google_drive).isChecked)
    }

    @Test
    fun backAfterARotationClosesTheScreen() {
        // recreate() destroys and rebuilds the activity as a rotation does; one back press on the
        // new instance must then finish it, for both activities.
        val setting = Robolectric.buildActivity(SettingActivity::class.java, SettingActivity.createIntent(app, SettingsSection.PLAYER)).setup().recreate()
        setting.get().onBackPressed()
        assertTrue(setting.get().isFinishing)
        val about = Robolectric.buildActivity(AboutProgramActivity::class.java, AboutProgramActivity.createIntent(app, MenuAction.HELP)).setup().recreate()
        about.get().onBackPressed()
        assertTrue(about.get().isFinishing)
    }

    // SET-2
    @Test
    fun appearanceSavesTheThemeAndAsksForARestart() {
        val activity = settings(SettingsSection.APPEARANCE)
        // Position 1 of the theme spinner is stored as the int 1 under the theme key.
        activity.pick(R.string.text_theme, 1)
        activity.switch(R.string.exit_home).performClick()
        assertEquals(1, prefs().getInt("theme", 0))
        assertTrue(prefs().getBoolean("exit_home", false))

        // Leaving the appearance section sets isRestartNeeded, which started() cleared.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        // the flag TvActivity.onResume turns into the restart dialog
        assertTrue(AppSettings.isRestartNeeded)
    }

    // SET-3
    @Test
    fun playerSettingsAreSavedAndReadBack() {
        val activity = settings(SettingsSection.PLAYER)
        // Position 1 of the player spinner must reach both the preference and
        // AppSettings.playerType once back is pressed, and unlike the appearance section this one
        // leaves isRestartNeeded false.
        activity.pick(R.string.text_player, 1)
        activity.switch(R.string.text_pause_click).performClick()
        activity.onBackPressed()
        assertEquals(1, prefs().getInt("player", 0))
        assertEquals(1, AppSettings.playerType)
        assertTrue(AppSettings.pauseClick)
        assertFalse(AppSettings.isRestartNeeded)
    }

    // SET-4
    @Test
    fun functionsSaveTheAlternativeServerAndStopNotifications() {
        val activity = settings(SettingsSection.FUNCTIONALITY)
        // The button's text is alt_url formatted with the current alternative server, so the
        // lookup also checks the default value.
        val server = activity.button(activity.getString(R.string.alt_url, "cameleo.xyz/r?url=seasonvar.ru"))
        server.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog).any { "seasonvar.prylive.com" in it })
        // Confirming must store the typed host, relabel the same button and show the
        // change_in_next_run toast.
        dialog.findViewById<EditText>(R.id.edit_alert).setText("seasonvar.prylive.com")
        dialog.findViewById<Button>(R.id.button_alert).performClick()
        assertEquals("seasonvar.prylive.com", prefs().getString("alternative_server", ""))
        assertEquals(activity.getString(R.string.alt_url, "seasonvar.prylive.com"), server.text.toString())
        assertEquals(activity.getString(R.string.change_in_next_run), ShadowToast.getTextOfLatestToast())

        activity.switch("Уведомлять о выходе новых серий").performClick()
        assertFalse(prefs().getBoolean("notify", true))
        // Turning the switch off writes false and stops ServiceNotification; nextStoppedService
        // reports the stop request made through the application.
        assertEquals(ServiceNotification::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    // SET-5
    @Test
    fun siteLoginShowsTheUserAndKeepsTheSession() {
        val activity = settings(SettingsSection.AUTHORITY)
        activity.field("Логин").setText("viewer")
        activity.field("Пароль").setText("viewer-pass")
        activity.button("Вход").performClick()
        // The login finishes off the main thread, so waitUntil polls until the status line shows
        // the user; the stored session value must be 32 characters long.
        assertTrue(waitUntil { activity.status().text == "Зритель" })
        assertEquals("Зритель", prefs().getString("app_user", ""))
        assertEquals(32, prefs().getString("app_svid1", "")!!.length)

        // the next start reads the session back
        AppSettings.loadPreferences(prefs(), true)
        assertEquals("Зритель (auth)", settings(SettingsSection.AUTHORITY).all().filterIsInstance<EditText>()[0].hint)
    }

    // SET-6
    @Test
    fun appAccountLoginShowsTheAccountAndLogoutForgetsIt() {
        val activity = settings(SettingsSection.AUTHORITY_SH)
        activity.field("Email").setText("user@example.org")
        activity.field("Пароль").setText("user-pass")
        activity.button("Вход").performClick()
        // The account login finishes later, so the test waits for sh_hash; then the login button
        // is hidden and the logout one shown.
        assertTrue(waitUntil { prefs().getString("sh_hash", "")!!.isNotEmpty() })
        assertEquals("user@example.org", prefs().getString("sh_user", ""))
        assertEquals(View.GONE, activity.button("Вход").visibility)
        assertEquals(View.VISIBLE, activity.button("Выход").visibility)

        // Logout must remove sh_hash from the preferences and empty AppSettings.shHash at once,
        // with no wait.
        activity.button("Выход").performClick()
        assertFalse(prefs().contains("sh_hash"))
        assertEquals("", AppSettings.shHash)
        assertEquals(View.VISIBLE, activity.button("Вход").visibility)
    }

    @Test
    fun wrongPasswordsAreReportedAndNoAccountIsKept() {
        // Both account sections share the failed-login status text and must keep no session key.
        val site = settings(SettingsSection.AUTHORITY)
        site.field("Логин").setText("viewer")
        site.field("Пароль").setText("wrong")
        site.button("Вход").performClick()
        assertTrue(waitUntil { site.status().text == "Неверный логин или пароль" })
        assertFalse(prefs().contains("app_svid1"))

        val account = settings(SettingsSection.AUTHORITY_SH)
        account.field("Email").setText("user@example.org")
        account.field("Пароль").setText("wrong")
        account.button("Вход").performClick()
        assertTrue(waitUntil { account.status().text == "Неверный логин или пароль" })
        assertFalse(prefs().contains("sh_hash"))
        assertEquals(View.VISIBLE, account.button("Вход").visibility)
    }

    // SET-7
    @Test
    fun aboutShowsHelpTheProgramPageAndItsLinks() {
        // The MenuAction passed to createIntent selects which panel of AboutProgramActivity is
        // visible.
        val help = open(AboutProgramActivity::class.java, AboutProgramActivity.createIntent(app, MenuAction.HELP))
        assertEquals(View.VISIBLE, help.findViewById<View>(ViewIds.helpScroll).visibility)
        assertTrue(help.findViewById<TextView>(ViewIds.helpText).text.startsWith("Помощь"))
        help.onBackPressed()
        assertTrue(help.isFinishing)

        val about = open(AboutProgramActivity::class.java, AboutProgramActivity.createIntent(app, MenuAction.ABOUT_PROGRAM))
        assertEquals(View.VISIBLE, about.findViewById<View>(ViewIds.aboutScroll).visibility)
        // The button starts an ACTION_VIEW intent with the url_vk_group string as data; shadowOf
        // records the intent instead of resolving it.
        about.findViewById<Button>(ViewIds.vkGroupButton).performClick()
        val vk = shadowOf(about).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, vk.action)
        assertEquals(about.getString(R.string.url_vk_group), vk.dataString)

        val features = open(AboutProgramActivity::class.java, AboutProgramActivity.createIntent(app, MenuAction.FEATURES))
        // lastLoadedUrl is the address the WebView was asked to load.
        assertEquals("https://videoapp.example/feauters", shadowOf(features.findViewById<WebView>(ViewIds.webView)).lastLoadedUrl)
    }

    @Test
    fun aboutListChecksForUpdatesAndShowsTheHistoryOfChanges() {
        // Without a MenuAction the activity shows its list; row 3 opens a dialog whose texts
        // include one starting with 2.4.0.
        val activity = open(AboutProgramActivity::class.java)
        val list = activity.findViewById<RecyclerView>(ViewIds.aboutList)
        list.row(3).performClick()
        assertTrue(texts(ShadowDialog.getLatestDialog()).any { it.startsWith("2.4.0") })

        // Row 2 asks StubServer for the newest version, and its dialog appears later, so the test
        // waits for the new-version line, then checks the change notes with the list still
        // visible.
        list.row(2).performClick()
        assertTrue(waitUntil { texts(ShadowDialog.getLatestDialog()).contains(activity.getString(R.string.text_new_version) + " 2.5.0") })
        assertTrue(texts(ShadowDialog.getLatestDialog()).contains("Новый плеер и исправления"))
        assertEquals(View.VISIBLE, list.visibility)
    }

    @Test
    fun startupSwitchTurnedOnTurnsTheOtherOffAndKeepsItsOwnSetting() {
        // Both flags are cleared so the clicks start from off: s4 on, then s3 on must turn s4 off
        // again, leaving favOn the only true one of the three; onlySeen is not reset here and
        // relies on its loaded value.
        AppSettings.favOn = false
        AppSettings.onlyUpdate = false
        val activity = settings()
        activity.findViewById<SwitchCompat>(R.id.s4).performClick()
        activity.findViewById<SwitchCompat>(R.id.s3).performClick()
        assertFalse(activity.findViewById<SwitchCompat>(R.id.s4).isChecked)
        assertEquals(listOf(true, false, false), listOf(AppSettings.favOn, AppSettings.onlyUpdate, AppSettings.onlySeen))
    }

    // SET-8
    @Test
    fun serverCheckListsEachServerWithItsState() {
        // Each row yields three texts: name, description and state.
        val rows = serverRows()
        assertEquals(listOf("Сайт", "Сервер видео", "Сервер приложения", "Альтернативный сервер"), rows.map { it[0] })
        assertTrue(rows[0][1].contains("seasonvar.ru"))
        // the video and app servers answer their home pages; the default alternative server is
        // the proxy in front of the site
        assertEquals(List(4) { "Доступен" }, rows.map { it[2] })
    }

    @Test
    fun serverCheckMarksAnUnreachableAlternativeServer() {
        // The alternative server is read from the preferences, so it is written there and reloaded
        // before the screen opens; a .invalid domain cannot resolve, and only row 3 is checked.
        prefs().edit().putString("alternative_server", "nowhere.invalid").commit()
        AppSettings.loadPreferences(prefs(), true)
        assertEquals("Не доступен", serverRows()[3][2])
    }

    @Test
    fun serverCheckMadeAgainListsEachServerOnce() {
        // Detaching and attaching the ServerListFragment runs its view creation again; the count
        // must stay 4, so a repeated check has to replace the rows rather than add to them.
        val activity = open(CheckServerActivity::class.java)
        assertTrue(waitUntil(40) { activity.findViewById<RecyclerView>(ViewIds.serverList).adapter!!.itemCount == 4 })
        settleBackground()
        val check = activity.supportFragmentManager.fragments.single { it is ServerListFragment }
        activity.supportFragmentManager.beginTransaction().detach(check).commitNow()
        activity.supportFragmentManager.beginTransaction().attach(check).commitNow()
        settleBackground(40)
        assertEquals(4, activity.findViewById<RecyclerView>(ViewIds.serverList).adapter!!.itemCount)
    }

    private fun serverRows(): List<List<String>> {
        val activity = open(CheckServerActivity::class.java)
        val list = activity.findViewById<RecyclerView>(ViewIds.serverList)
        // Fails the calling test if the list does not reach four rows within the wait; row() then
        // binds each of the four before its texts are read.
        assertTrue(waitUntil(40) { list.adapter!!.itemCount == 4 })
        return (0 until 4).map { list.row(it) }.map { row ->
            listOf(R.id.nameServer, R.id.descriptionServer, R.id.availableServer).map { row.findViewById<TextView>(it).text.toString() }
        }
    }

    // SET-10
    @Test
    fun newsFilterSavesTheHiddenGenresOnTheSite() {
        // Logs in through NetworkClient directly, since the filter refuses to open without a site
        // session.
        NetworkClient.loginSeasonvar("viewer", "viewer-pass")
        val activity = settings(SettingsSection.APPEARANCE)
        val filter = openFilter(activity)
        // Opens the genre dialog, ticks item 7 and confirms; saving sends the choice, and the
        // fragment removes itself when done, which waitUntil sees through isAdded.
        filter.requireView().findViewById<Button>(ViewIds.genre_btn).performClick()
        val genres = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        genres.listView.performItemClick(null, 7, 7L)
        genres.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        filter.requireView().findViewById<Button>(ViewIds.save_btn).performClick()
        assertTrue(waitUntil { !filter.isAdded })

        // switched off and on again, the filter shows what the site keeps
        activity.switch(R.string.no_anime_in_update).performClick()
        // This click and the one in openFilter open the dialog again; its genreChecked, loaded
        // afresh, must have index 7 as its only true entry.
        assertTrue(openFilter(activity).genreChecked.withIndex().filter { it.value }.map { it.index } == listOf(7))
    }

    @Test
    fun newsFilterThatCannotLoadClosesWithAMessage() {
        // Port 1 on the host makes the filter's load fail, so the network toast must show and the
        // dialog fragment must be removed.
        NetworkClient.loginSeasonvar("viewer", "viewer-pass")
        val activity = settings(SettingsSection.APPEARANCE)
        AppSettings.currentServer = "seasonvar.ru:1"
        activity.switch(R.string.no_anime_in_update).performClick()
        assertTrue(waitUntil { ShadowToast.getTextOfLatestToast() == "Подключитесь к сети" })
        assertTrue(waitUntil { activity.supportFragmentManager.findFragmentByTag("dialog") == null })
    }

    /**
     * Finds the fragment by its dialog tag and waits until its serials button is checked, the sign
     * used here that the filter has loaded its state.
     */
    private fun openFilter(activity: SettingActivity): FilterSettingsFragment {
        activity.switch(R.string.no_anime_in_update).performClick()
        settle()
        val filter = activity.supportFragmentManager.findFragmentByTag("dialog") as FilterSettingsFragment
        assertTrue(waitUntil { filter.view?.findViewById<RadioButton>(ViewIds.serials_btn)?.isChecked == true })
        return filter
    }

    @Test
    fun newsFilterNeedsASiteSession() {
        // Without a session the click is refused: the error_need_auth toast, the switch unchecked
        // and disabled, no_anime stored as false and no dialog added.
        val activity = settings(SettingsSection.APPEARANCE)
        val filter = activity.switch(R.string.no_anime_in_update)
        filter.performClick()
        assertEquals(activity.getString(R.string.error_need_auth), ShadowToast.getTextOfLatestToast())
        assertFalse(filter.isChecked)
        assertFalse(filter.isEnabled)
        assertFalse(prefs().getBoolean("no_anime", true))
        assertTrue(activity.supportFragmentManager.findFragmentByTag("dialog") == null)
    }

    // SET-11
    @Test
    fun kidsModeSetsAPasswordThatGuardsTheTvSettings() {
        val activity = settings(SettingsSection.FUNCTIONALITY)
        // Turning kids mode on asks for a password; confirming stores the flag and the password as
        // typed.
        activity.switch(R.string.text_kids_mode).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.edit_alert).setText("1234")
        dialog.findViewById<Button>(R.id.button_alert).performClick()
        assertTrue(prefs().getBoolean("kids_mode", false))
        assertEquals("1234", prefs().getString("pass_kids_mode", ""))
        activity.onBackPressed()

        // the next start, on the TV interface
        prefs().edit().putInt("interface_mode", 1).commit()
        // The cast relies on interface_mode 1 making launch() end on TvActivity; the browse
        // fragment gets its adapter later, so the test waits for it.
        val tv = launch() as TvActivity
        assertTrue(waitUntil { tv.supportFragmentManager.fragments.filterIsInstance<TvBrowseFragment>().firstOrNull()?.adapter != null })
        val browse = tv.supportFragmentManager.fragments.filterIsInstance<TvBrowseFragment>().first()
        val rows = browse.adapter as ArrayObjectAdapter
        // Only TypedIconHeaderItem entries count as headers, and the settings header must be last
        // of the five.
        val headers = (0 until rows.size()).map { rows.get(it) }.filterIsInstance<TypedIconHeaderItem>()
        assertEquals(listOf(MainMenuSection.MAIN, MainMenuSection.MOVIES, MainMenuSection.HISTORY, MainMenuSection.OFFLINE, MainMenuSection.SETTING),
            headers.map { it.type })

        val settingsRow = rows.indexOf(headers.last())
        // Selecting the settings header asks for the password; a wrong one shows pass_wrong and
        // moves the selection off that row.
        browse.headersSupportFragment.setSelectedPosition(settingsRow)
        settle()
        val ask = ShadowDialog.getLatestDialog()
        ask.findViewById<EditText>(R.id.edit_alert).setText("0000")
        ask.findViewById<Button>(R.id.button_alert).performClick()
        assertEquals(tv.getString(R.string.pass_wrong), ShadowToast.getTextOfLatestToast())
        assertTrue(browse.selectedPosition != settingsRow)

        // Moving to header 0 and back asks again, and the stored 1234 lets the selection stay on
        // the settings row.
        browse.headersSupportFragment.setSelectedPosition(0)
        settle()
        browse.headersSupportFragment.setSelectedPosition(settingsRow)
        settle()
        ShadowDialog.getLatestDialog().apply {
            findViewById<EditText>(R.id.edit_alert).setText("1234")
            findViewById<Button>(R.id.button_alert).performClick()
        }
        settle()
        assertEquals(settingsRow, browse.selectedPosition)
    }
}
