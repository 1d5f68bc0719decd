/*
 * Starts the app's remaining screens under Robolectric against the stub server: the enjoy message,
 * news, random episode and puzzle game screens, comments, diagnostics and the full-screen image,
 * and finally every activity the manifest declares for the app's own process. Before each test,
 * fresh resets Glide, the stub server, the database helper singleton and the current server.
 * Screens are inspected by walking the view tree. texts gathers every TextView's text, and click
 * finds a Button by its label, presses it and then drains the main looper so the posted work
 * finishes before the next assertion. intentFor supplies each activity's required extras, using
 * its factory where it has one, and falls back to a plain explicit intent otherwise.
 */
package com.obvenia.xakerd.season2hit

import com.bumptech.glide.Glide
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.activity.CommentActivity
import com.obvenia.xakerd.season2hit.activity.DiagnosticActivity
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.enjoy.EnjoyMessageActivity
import com.obvenia.xakerd.season2hit.enjoy.EnjoyNewsActivity
import com.obvenia.xakerd.season2hit.enjoy.EnjoyRandomEpisodeActivity
import com.obvenia.xakerd.season2hit.enjoy.PuzzleGameActivity
import com.obvenia.xakerd.season2hit.enjoy.model.EnjoyMessage
import com.obvenia.xakerd.season2hit.model.SettingItem
import com.obvenia.xakerd.season2hit.player.AdPlayerActivity
import com.obvenia.xakerd.season2hit.player.MoviePlayerActivity
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.SearchTvActivity
import com.obvenia.xakerd.season2hit.tv.VerticalGridActivity
import com.squareup.picasso.PicassoProvider
import fragments.GameListFragment
import fragments.GameOverFragment
import fragments.HelpFragment
import fragments.ProfileFragment
import fragments.PuzzleSelectFragment
import game.PuzzleGameState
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

// The screens of other versions (activity/, enjoy/) and the start of every activity of the manifest.
@RunWith(RobolectricTestRunner::class)
class OtherVersionsTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // Glide keeps the application of the test that first showed a picture
        Glide.tearDown()
        StubServer.reset()
        // Clearing the static instance through reflection makes the database helper be rebuilt for
        // this test's application.
        SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Picasso's provider is registered by hand because Robolectric does not start the
        // manifest's providers itself.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Several screens here depend on the current server, so each test starts with the same
        // value.
        AppSettings.currentServer = "seasonvar.ru"
    }

    /**
     * Recurses into every ViewGroup and takes the text of each TextView, which includes buttons
     * since Button extends TextView. Any other view contributes nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> listOf()
    }

    /**
     * Takes the first Button in depth-first order whose text equals text exactly. The !! throws if
     * no such button exists.
     */
    private fun click(activity: Activity, text: String) {
        fun find(view: View): Button? = when (view) {
            is Button -> view.takeIf { it.text.toString() == text }
            is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        find(activity.window.decorView)!!.performClick()
        // Draining the main looper runs the fragment transactions and callbacks posted by the
        // click before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Returns whichever fragment currently fills the fragment container, or null if it is empty.
     */
    private fun shown(activity: AppCompatActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    @Test
    fun enjoyMessageBetaShowsFreeSlotsAndSignsTheAccount() {
        // A non-empty account hash together with an unsigned beta flag is the state in which the
        // beta message can sign the account up.
        AppSettings.shHash = "tester"
        AppSettings.betaSigned = false
        val activity = Robolectric.buildActivity(
            EnjoyMessageActivity::class.java, EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.BETA)
        ).setup().get()
        val button = activity.findViewById<Button>(R.id.actionButton)
        // The button stays disabled until the server's slot count has arrived, so the test waits
        // for it.
        assertTrue(waitUntil { button.isEnabled })
        assertEquals("К Beta подключено 3 из 10", activity.findViewById<TextView>(R.id.messageText).text.toString())

        button.performClick()
        assertTrue(waitUntil { activity.isFinishing })
        assertEquals("Успех", ShadowToast.getTextOfLatestToast())
        assertTrue(AppSettings.betaSigned)
        // the server counts the account in
        val again = Robolectric.buildActivity(
            EnjoyMessageActivity::class.java, EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.BETA)
        ).setup().get()
        // The stub server keeps the signed account until the next reset, so a second screen
        // reports one more slot taken: 4 instead of 3.
        assertTrue(waitUntil { "К Beta подключено 4 из 10" == again.findViewById<TextView>(R.id.messageText).text.toString() })
    }

    @Test
    fun enjoyMessageWithoutAccountKeepsSigningOff() {
        AppSettings.shHash = ""
        val activity = Robolectric.buildActivity(
            EnjoyMessageActivity::class.java, EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.BETA)
        ).setup().get()
        // the server refuses the info without a token: no poster, no count, the button stays off
        waitUntil(3) { false }
        // The condition of the wait above never becomes true, so it only lets background work run
        // before the button and text are checked.
        assertFalse(activity.findViewById<Button>(R.id.actionButton).isEnabled)
        assertEquals("", activity.findViewById<TextView>(R.id.messageText).text.toString())
    }

    @Test
    fun enjoyMessageInfoShowsTheTextAuthOpensAccountSettingsUpdateChecksForUpdates() {
        val info = Robolectric.buildActivity(
            EnjoyMessageActivity::class.java, EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.INFO, "Скоро")
        ).setup().get()
        assertEquals("Скоро", info.findViewById<TextView>(R.id.messageText).text.toString())
        // An INFO message shows only its text and hides the action button.
        assertEquals(View.GONE, info.findViewById<Button>(R.id.actionButton).visibility)

        val auth = Robolectric.buildActivity(
            EnjoyMessageActivity::class.java, EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.AUTH)
        ).setup().get()
        // For AUTH, the button opens the settings screen and passes the ordinal of AUTHORITY_SH
        // under the extra item.
        auth.findViewById<Button>(R.id.actionButton).performClick()
        val next = shadowOf(auth).nextStartedActivity
        assertEquals(com.obvenia.xakerd.season2hit.activity.SettingActivity::class.java.name, next.component!!.className)
        assertEquals(SettingItem.AUTHORITY_SH.ordinal, next.getIntExtra("item", -1))
        // the settings page opens on that section
        val settings = Robolectric.buildActivity(com.obvenia.xakerd.season2hit.activity.SettingActivity::class.java, next).setup().get()
        // Starting that same intent shows that the settings screen opens on the account section.
        assertEquals("Аккаунт синхронизации", settings.supportActionBar!!.subtitle)

        val update = Robolectric.buildActivity(
            EnjoyMessageActivity::class.java, EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.UPDATE)
        ).setup().get()
        // For UPDATE, the button asks the server for an update, and the release notes appear as
        // the message of an alert dialog.
        update.findViewById<Button>(R.id.actionButton).performClick()
        // the update check of the app server offers the newer release
        assertTrue(waitUntil {
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text == "Новый плеер и исправления"
        })
    }

    @Test
    fun enjoyNewsListsTheServersNews() {
        val activity = Robolectric.buildActivity(EnjoyNewsActivity::class.java).setup().get()
        assertEquals("Новости", activity.supportActionBar!!.title)
        // The news loads asynchronously. Once the first item is shown, the second one is checked
        // without another wait.
        assertTrue(waitUntil { "Открыт набор в Beta" in texts(shown(activity)!!.requireView()) })
        assertTrue("Пазлы в разделе Enjoy" in texts(shown(activity)!!.requireView()))
    }

    @Test
    fun randomEpisodeShowsAFeedEpisodeAndOpensItsPage() {
        val activity = Robolectric.buildActivity(EnjoyRandomEpisodeActivity::class.java).setup().get()
        assertEquals("Случайная серия", activity.supportActionBar!!.title)
        val enjoy = ctx.getSharedPreferences("EnjoyPreferences", Context.MODE_PRIVATE)
        // The screen stores the chosen episode's address and name in EnjoyPreferences, which gives
        // the test something to compare against once it appears.
        assertTrue(waitUntil { enjoy.getString("random_episode_url", "") != "" })
        val name = enjoy.getString("random_episode_name", "")!!
        assertTrue(name, name.contains("серия") && name in texts(shown(activity)!!.requireView()))

        click(activity, "Смотреть")
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PageFilmActivity::class.java.name, next.component!!.className)
        val url = enjoy.getString("random_episode_url", "")!!
        // The film page that opens must receive, inside its seasonInfo extra, the part of the
        // stored address that starts at "serial".
        assertTrue(next.getStringExtra("seasonInfo")!!.contains(url.substring(url.indexOf("serial"))))
    }

    @Test
    fun puzzleGameHelpSolveGameOverAndProfile() {
        // The user name is set here because the profile screen shows it at the end of the test.
        AppSettings.shUser = "player"
        val activity = Robolectric.buildActivity(PuzzleGameActivity::class.java).setup().get()
        assertTrue(shown(activity) is GameListFragment)

        // no games known yet: "play" fetches the list from the server, then the help opens
        click(activity, "Играть")
        assertTrue(waitUntil { shown(activity) is HelpFragment })
        // The list fetched from the server holds three puzzle ids, and the first of them, p1, is
        // solved below.
        assertEquals(listOf("p1", "p2", "p3"), PuzzleGameState.getIds())
        click(activity, "Понятно")
        assertTrue(shown(activity) is PuzzleSelectFragment)
        val enjoy = ctx.getSharedPreferences("EnjoyPreferences", Context.MODE_PRIVATE)
        // Dismissing the help also stores a flag in EnjoyPreferences that records the help as
        // shown.
        assertTrue(enjoy.getBoolean("puzzle_game_help_showed", false))

        // put the tiles of the first puzzle in order, two taps a swap
        val board = PuzzleGameState.getBoard("p1")
        // For each of the nine positions, from is where the tile that belongs there currently
        // sits. Labels are values plus one. For example, with board [1, 0, …], position 0 gives
        // from 1, and the taps are "1" and then "2".
        for (position in 0..8) {
            val from = board.indexOf(position)
            // A tile already in its place needs no swap.
            if (from == position) continue
            click(activity, "${board[from] + 1}")
            click(activity, "${board[position] + 1}")
        }
        // Once the last tile is in place, the game switches to the game-over screen and stores the
        // solved puzzle's id.
        assertTrue(shown(activity) is GameOverFragment)
        assertEquals("p1", enjoy.getString("id_puzzle_game", ""))
        assertTrue(enjoy.getInt("puzzle_game_change_to", -1) >= 0)

        // back returns to the list, from where the profile counts the solved puzzle
        activity.onBackPressed()
        // The back press pops a fragment transaction, which completes only after the looper is
        // drained.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity) is GameListFragment)
        click(activity, "Профиль")
        assertTrue(shown(activity) is ProfileFragment)
        // The profile shows exactly the user name and a solved count of 1.
        assertEquals(listOf("player", "Собрано пазлов: 1"), texts(shown(activity)!!.requireView()))
        activity.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(activity) is GameListFragment)
    }

    // The extras each screen requires, made by its own factory where it has one.
    private fun intentFor(name: String): Intent {
        val plain = Intent().setClassName(ctx, name)
        // Each branch matches an activity's fully qualified class name as listed in the manifest,
        // and any activity not listed is started with no extras.
        return when (name) {
            PageFilmActivity::class.java.name -> PageFilmActivity.createIntent(ctx, "serial-101-Tihaya_gavan.html", "Тихая гавань", false)
            // The movie page is given the first entry of the stub server's movie list as its JSON.
            PageMovieActivity::class.java.name -> PageMovieActivity.createIntent(
                ctx, khttp.get("https://appserver.example/cdn/new/movies").jsonObject.getJSONArray("data").getJSONObject(0).toString()
            )
            com.obvenia.xakerd.season2hit.activity.BrowserActivity::class.java.name -> plain.putExtra("url", "https://appserver.example/")
            com.obvenia.xakerd.season2hit.activity.SearchActivity::class.java.name ->
                com.obvenia.xakerd.season2hit.activity.SearchActivity.intentFor(ctx, "гавань", null)
            com.obvenia.xakerd.season2hit.fragment.SearchActivity::class.java.name ->
                com.obvenia.xakerd.season2hit.fragment.SearchActivity.createIntent(ctx, "гавань", null)
            EnjoyMessageActivity::class.java.name -> EnjoyMessageActivity.createIntent(ctx, EnjoyMessage.INFO, "Скоро")
            SearchTvActivity::class.java.name -> SearchTvActivity.Launcher().createIntent(ctx, false)
            VerticalGridActivity::class.java.name -> VerticalGridActivity.LAUNCHER.createIntent(ctx, ContentCategory.NEWEST)
            // The generic player is started with the list action plus the episode, translation,
            // index and quality extras it reads.
            com.obvenia.xakerd.season2hit.player.PlayerActivity::class.java.name -> plain
                .setAction("com.obvenia.xakerd.season2hit.player.action.VIEW_LIST")
                .putExtra("uri_list", arrayOf("http://seasonvar.ru/video/101/1.mp4"))
                .putExtra("idSerial", "101").putExtra("translate", "Стандартный").putExtra("name_film", "Тихая гавань")
                .putExtra("first_index", 0).putExtra("id_video", 1L).putExtra("quality", 0)
            MoviePlayerActivity::class.java.name -> MoviePlayerActivity.createIntent(ctx, arrayOf("http://appserver.example/cdn/video/9001/1/720/movie.mp4"), "Последний рейс", 9001)
            OfflinePlayerActivity::class.java.name -> OfflinePlayerActivity.createIntent(ctx, "http://seasonvar.ru/video/101/1.mp4", "Тихая гавань")
            AdPlayerActivity::class.java.name -> AdPlayerActivity.createIntent(ctx, 2, "")
            else -> plain
        }
    }

    // MOB-12: the comment screen lists the comments of the season open last; the diagnostic screen checks the servers
    @Test
    fun commentScreenListsTheOpenSeasonsCommentsAndDiagnosticChecksTheServers() {
        // Opening the film page first makes it the season open last, whose comments the comment
        // screen then lists.
        Robolectric.buildActivity(PageFilmActivity::class.java,
            PageFilmActivity.createIntent(ctx, "serial-101-Tihaya_gavan.html", "Тихая гавань", true, false)).setup()
        // The season's URLs fill in asynchronously. Once they are present, the season has loaded.
        assertTrue(waitUntil { SeasonState.seasonUrls.isNotEmpty() })
        val comments = Robolectric.buildActivity(CommentActivity::class.java).setup().get()
        assertEquals(ctx.getString(R.string.comments), comments.supportActionBar!!.title)
        assertTrue(waitUntil { "Второй сезон уже на сайте." in texts(comments.window.decorView) })
        assertTrue("Модератор, 2024-06-08, 0 (администратор)" in texts(comments.window.decorView))

        val diagnostic = Robolectric.buildActivity(DiagnosticActivity::class.java).setup().get()
        assertEquals(ctx.getString(R.string.diagnostic), diagnostic.supportActionBar!!.title)
        val servers = diagnostic.findViewById<RecyclerView>(ViewIds.serverList)
        // The diagnostic list holds one row per configured server value plus one more row.
        assertTrue(waitUntil { servers.adapter!!.itemCount == ctx.resources.getStringArray(R.array.server_value).size + 1 })
    }

    @Test
    fun fullScreenImageLeavesNoLoaderRunning() {
        // The loader count is taken before the screens open so that only what they leave behind is
        // measured.
        val before = picassoLoaders()
        // The screen is opened and destroyed three times, so loaders leaking on each run would add
        // up above the allowed one extra.
        repeat(3) {
            Robolectric.buildActivity(com.obvenia.xakerd.season2hit.activity.FullImageActivity::class.java,
                com.obvenia.xakerd.season2hit.activity.FullImageActivity.intentForId(ctx, "101")).setup().destroy()
        }
        // the screen's loaders end with it; the app's shared one may have started meanwhile
        assertTrue(waitUntil { picassoLoaders() <= before + 1 })
    }

    @Test
    fun everyActivityOfTheManifestStarts() {
        // GET_ACTIVITIES fills in the activities declared in the package's manifest.
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_ACTIVITIES)
        // the app's own process: ProcessPhoenix's activity (":phoenix") ends the process it starts in
        val names = info.activities.filter { it.processName == ctx.packageName }.map { it.name }
        // Requiring more than 30 names keeps an empty or mistaken filter from passing the test
        // with nothing started.
        assertTrue(names.size > 30)
        // Robolectric idles between onCreate and onStart, where a device does not: the players'
        // buffering timer would read the player before onStart makes it
        prefs().edit().putBoolean("buff_show", false).commit()
        // The buffering preference is reloaded so that every player started below reads it
        // switched off.
        AppSettings.loadPreferences(prefs())
        // A success maps to null and a failure to a message, so every activity is tried and all
        // failures are reported together instead of stopping at the first one.
        val failed = names.mapNotNull { name ->
            try {
                // The cast is unchecked because the class comes from a name string. Every manifest
                // activity name is expected to load as an Activity subclass.
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intentFor(name)).setup()
                // its background work ends while it is on screen, so that none of it posts into the next one
                settleBackground()
                // and leaves as the user leaves it, so nothing of it runs on into the next screen
                controller.pause().stop().destroy()
                // Catching Throwable also collects errors such as a missing class, and each
                // message keeps at most three stack frames from the app's own packages.
                null
            } catch (e: Throwable) {
                "$name: $e at " + e.stackTrace.filter { it.className.startsWith("com.obvenia") || it.className.startsWith("org.evvizo") }.take(3)
            }
        }
        // On failure, the assertion message lists one failing activity per line.
        assertEquals(failed.joinToString("\n"), listOf<String>(), failed)
    }
}
