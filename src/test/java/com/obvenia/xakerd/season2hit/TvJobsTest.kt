/*
 * Exercises the TV interface of the app under Robolectric against StubServer, with each test named
 * after the requirement it covers. Most tests start TvActivity, open a header section, wait for a
 * row to hold a given number of films, and then click cards, checking the started intent, the
 * alert shown, a toast or the stored preferences. The later tests drive EpisodePresenter and the
 * list adapters directly. They time background work in the anko pool against what it posts to the
 * main looper, to check that stale batches are dropped. Each test begins with empty tables, reset
 * server state and interface_mode 1.
 */
package com.obvenia.xakerd.season2hit

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.app.SearchSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.VerticalGridPresenter
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import com.obvenia.xakerd.season2hit.activity.PageMovieActivity
import com.obvenia.xakerd.season2hit.fragment.AboutProgramActivity
import com.obvenia.xakerd.season2hit.fragment.AdvancedSearchFragment
import com.obvenia.xakerd.season2hit.fragment.CheckServerActivity
import com.obvenia.xakerd.season2hit.fragment.SettingActivity
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.player.OfflinePlayerActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.ContentCategory
import com.obvenia.xakerd.season2hit.tv.PageBackCallback
import com.obvenia.xakerd.season2hit.tv.CardListHost
import com.obvenia.xakerd.season2hit.tv.adapter.BaseListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.CdnMovieAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.FavoriteHistoryAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.MovieListAdapter
import com.obvenia.xakerd.season2hit.tv.adapter.OfflineVideoAdapter
import com.obvenia.xakerd.season2hit.tv.presenter.EpisodePresenter
import com.obvenia.xakerd.season2hit.tv.MainGridFragment
import com.obvenia.xakerd.season2hit.tv.PromoTvActivity
import com.obvenia.xakerd.season2hit.tv.SearchTvActivity
import com.obvenia.xakerd.season2hit.tv.TvActivity
import com.obvenia.xakerd.season2hit.tv.VerticalGridActivity
import com.obvenia.xakerd.season2hit.tv.data.ActionButton
import com.obvenia.xakerd.season2hit.tv.data.BoolOption
import com.obvenia.xakerd.season2hit.tv.data.CategoryButton
import com.obvenia.xakerd.season2hit.tv.data.CategoryData
import com.obvenia.xakerd.season2hit.tv.data.CategoryType
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.tv.data.SearchButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsButton
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.NetworkClient
import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.robolectric.shadows.ShadowDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.io.File
import java.util.concurrent.ThreadPoolExecutor

@RunWith(RobolectricTestRunner::class)
class TvJobsTest {
    /**
     * The server starts once for the class; fresh() resets its state before each test.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() = StubServer.start()
    }

    /**
     * Each test begins with empty tables and reset server state, and with interface_mode 1 so that
     * the launcher opens the TV screens.
     */
    @Before
    fun fresh() {
        forgetDatabase()
        StubServer.reset()
        prefs().edit().putInt("interface_mode", 1).commit()
    }

    @After
    fun unpaid() {
        // AppSettings outlives the test
        AppSettings.isLoad = false
    }

    // What the premium check keeps for a paid account (PremiumTest): the content opens with no promo
    private fun paid() = prefs().edit().putBoolean("is_load", true).putString("load_data", "paid").commit()

    private fun text(id: Int) = app.getString(id)

    /**
     * This returns only the activity. rowsPageOnAndReloadOnReturn keeps startTv's controller
     * instead, because it drives the lifecycle.
     */
    private fun tv() = startTv().get()

    /**
     * The result is true once the row holds exactly this many film cards, and false if the wait
     * runs out; callers wrap it in assertTrue.
     */
    private fun settled(row: ListRow, films: Int) = settle { row.films().size == films }

    private fun gridOf(activity: VerticalGridActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as MainGridFragment

    /**
     * Lists every card in the grid, including the non-film ones such as CategoryData and
     * BoolOption.
     */
    private fun MainGridFragment.cards() = (0 until outerAdapter.size()).map { outerAdapter.get(it) }

    // TV-1
    @Test
    fun tvStartTakesOverTheStagedPremiumStateAndCountsTheStart() {
        // The values staged in AdditionalPreferences, together with the preferences_updated flag,
        // must end up in Preferences at start, and the flag key must be removed. count_app_open
        // goes from 4 to 5, and theme 1 selects AppThemeBlackLeanback.
        app.getSharedPreferences("AdditionalPreferences", Context.MODE_PRIVATE).edit()
            .putBoolean("preferences_updated", true).putBoolean("is_load", true).putString("load_data", "2030-01-01").commit()
        prefs().edit().putInt("count_app_open", 4).putInt("theme", 1).commit()
        val activity = tv()
        assertTrue(prefs().getBoolean("is_load", false))
        assertEquals("2030-01-01", prefs().getString("load_data", ""))
        assertFalse(app.getSharedPreferences("AdditionalPreferences", Context.MODE_PRIVATE).contains("preferences_updated"))
        assertEquals(5, prefs().getInt("count_app_open", 0))
        assertEquals(R.style.AppThemeBlackLeanback, shadowOf(activity).callGetThemeResId())
        assertEquals("SeasonHit", activity.browse().title.toString())
    }

    // TV-2
    @Test
    fun firstStartShowsWhatsNewAndTheNextAsksForPermissions() {
        // On a first start there is no stored app_version, so the what's new alert appears and the
        // current version is saved.
        tv()
        assertNotNull(awaitAlert(text(R.string.wats_new_text)))
        assertEquals(text(R.string.current_version), prefs().getString("app_version", ""))
        // The second start finds that version already stored and asks for permissions instead.
        // Pressing the negative button still records request_permissions as true.
        tv()
        awaitAlert(text(R.string.request_permissions))!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(settle { prefs().getBoolean("request_permissions", false) })
    }

    // TV-3
    @Test
    fun startReachesTheSiteTakesTheKeysAndFillsTheRows() {
        // The server and the svid returned by the site login are set before the start, and the
        // test checks that the server choice survives it.
        AppSettings.currentServer = "seasonvar.ru"
        val svid = NetworkClient.loginSeasonvar("viewer", "viewer-pass").second
        prefs().edit().putString("app_svid1", svid).commit()
        val activity = tv()
        val feed = activity.openSection(text(R.string.text_main_page)).row(text(R.string.text_update))
        assertTrue(settled(feed, 5))
        assertEquals("seasonvar.ru", AppSettings.currentServer)
        // The app key and time arrive from background requests after the rows, so they are polled
        // for rather than read once.
        assertTrue(settle { prefs().getString("app_key", "")!!.isNotEmpty() && prefs().getString("app_time", "")!!.isNotEmpty() })
        assertTrue(AppSettings.showHints)
        assertTrue(prefs().getString("site_cookie", "")!!.isNotEmpty())
    }

    // TV-3, offline: a toast, and the sections hold only the downloads
    @Test
    fun offlineStartShowsOnlyTheDownloads() {
        // A null active network counts as offline, so the start shows the join-network toast and
        // the main section holds only the offline row.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val activity = tv()
        val main = activity.openSection(text(R.string.text_main_page))
        assertEquals(text(R.string.join_in_network), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(text(R.string.text_offline)), main.rows().map { it.headerItem.name })
    }

    // TV-4
    @Test
    fun headersListTheSectionsAndKidsModeKeepsFour() {
        // All thirteen content sections come in this order, then one header whose name is null,
        // then settings.
        val all = listOf(R.string.text_main_page, R.string.text_watch_now, R.string.text_newest, R.string.text_popular,
            R.string.text_hd, R.string.text_movies, R.string.text_soon, R.string.text_favorite, R.string.text_update,
            R.string.text_history, R.string.see_later, R.string.text_offline, R.string.text_extended_search)
        assertEquals(all.map(::text) + null + text(R.string.text_setting), tv().headers().map(::headerName))
        prefs().edit().putBoolean("kids_mode", true).commit()
        val kids = tv()
        // Kids mode keeps the main page, movies, history and offline, still followed by the
        // unnamed header and settings, and it hides the search button.
        assertEquals(listOf(R.string.text_main_page, R.string.text_movies, R.string.text_history, R.string.text_offline).map(::text)
                + null + text(R.string.text_setting), kids.headers().map(::headerName))
        assertEquals(View.GONE, kids.findViewById<View>(R.id.search_button).visibility)
    }

    // TV-5
    @Test
    fun kidsModeSettingsNeedThePassword() {
        prefs().edit().putBoolean("kids_mode", true).putString("pass_kids_mode", "2468").commit()
        val activity = tv()
        val settings = activity.headers().indexOfFirst { headerName(it) == text(R.string.text_setting) }
        // Selecting header 0 first makes each attempt a fresh selection of settings, which is what
        // raises the password alert. settle(1) { false } never succeeds, so it serves as a pause
        // of about one second.
        fun enter(password: String) {
            activity.browse().headersSupportFragment.setSelectedPosition(0, false)
            settle(1) { false }
            activity.browse().headersSupportFragment.setSelectedPosition(settings, false)
            val ask = awaitAlert(text(R.string.text_kids_mode))!!
            ask.findViewById<EditText>(R.id.edit_alert)!!.setText(password)
            ask.findViewById<Button>(R.id.button_alert)!!.performClick()
            settle(1) { false }
        }
        enter("1111")
        // A wrong password shows pass_wrong and moves the selection back to header 0; the right
        // one keeps it on settings.
        assertEquals(text(R.string.pass_wrong), ShadowToast.getTextOfLatestToast())
        assertEquals(0, activity.browse().selectedPosition)
        enter("2468")
        assertEquals(settings, activity.browse().selectedPosition)
    }

    // TV-6
    @Test
    fun mainSectionShowsTheTabRowsEachOpenedByAnAllCard() {
        // The tab values 2, 0 and 3 produce the history, update and see-later rows in that order.
        // tab_four's value of 4 adds no row, since exactly three are expected.
        prefs().edit().putInt("tab_one", 2).putInt("tab_two", 0).putInt("tab_three", 3).putInt("tab_four", 4).commit()
        val main = tv().openSection(text(R.string.text_main_page))
        assertEquals(listOf(R.string.text_history, R.string.text_update, R.string.see_later).map(::text),
            main.rows().map { it.headerItem.name })
        val history = main.rows()[0]
        // The history row is loaded once its last card is an enabled BoolOption; its first card is
        // the "all" CategoryData for HISTORY.
        assertTrue(settle { (history.cards().last() as? BoolOption)?.enabled == true })
        assertEquals(CategoryData(ContentCategory.HISTORY), history.cards().first())
    }

    // TV-6, extended search: a filter chosen in its dialog is kept and the top card opens its results
    @Test
    fun extendedSearchFilterOpensItsResults() {
        val search = tv().openSection(text(R.string.text_extended_search))
        val filters = search.rows()[0]
        search.click(filters, filters.cards().first { (it as? CategoryButton)?.category == CategoryType.COUNTRY })
        // Russia's index in AdvancedSearchFragment.countries is both the list position clicked and
        // the value expected under extra_country.
        val russia = AdvancedSearchFragment.countries.indexOf("Россия")
        awaitAlert(text(R.string.text_country))!!.listView.performItemClick(null, russia, 0)
        assertEquals(russia, app.getSharedPreferences("AdvancedSearch", Context.MODE_PRIVATE).getInt("extra_country", -1))
        search.click(filters, filters.cards().first { it is SearchButton })
        val open = awaitStart(VerticalGridActivity::class.java)!!
        val grid = gridOf(Robolectric.buildActivity(VerticalGridActivity::class.java, open).setup().get())
        assertTrue(settle { grid.cards().filterIsInstance<FilmInfo>().isNotEmpty() })
        // The one-second pause gives late results time to arrive, so the exact single-title check
        // also catches cards that come in after the first one.
        settle(1) { false }
        assertEquals(listOf("Северный ветер"), grid.cards().filterIsInstance<FilmInfo>().map { it.title })
    }

    // TV-7
    @Test
    fun updateFeedShowsNewEpisodesWithFavouriteStars() {
        app.database.use {
            insert("Favorite", "idSerial" to 102, "name" to "Тихая гавань", "translate" to "",
                "url" to "serial-102-Tihaya_gavan-2-season.html", "number" to 1)
        }
        // The favourite for series 102 stored before start must make that feed card the only
        // starred one.
        val feed = tv().openSection(text(R.string.text_update)).rows().single()
        assertTrue(settled(feed, 5))
        assertEquals("Тихая гавань 2 сезон (5 серия)", feed.films().first().title)
        assertEquals(listOf("102"), feed.films().filter { it.isStar }.map { it.idSerial })
    }

    // TV-8
    @Test
    fun popularRowListsTheSeriesMostViewedFirst() {
        val popular = tv().openSection(text(R.string.text_popular)).rows().single()
        assertTrue(settled(popular, 5))
        // The five titles must come in this exact order, as the server ranks them by views.
        assertEquals(listOf("Звёздный патруль 3 сезон", "Тихая гавань 2 сезон", "Город теней", "Северный ветер", "Кухня на углу"),
            popular.films().map { it.title })
    }

    // TV-9
    @Test
    fun historySectionListsWatchedSeriesWithTheirStars() {
        app.database.use {
            insert("History", "idSerial" to 101, "name" to "Тихая гавань", "translate" to "LostFilm",
                "url" to "serial-101-Tihaya_gavan.html", "message" to "6 серия")
            insert("Favorite", "idSerial" to 101, "name" to "Тихая гавань", "translate" to "",
                "url" to "serial-101-Tihaya_gavan.html", "number" to 1)
        }
        val history = tv().openSection(text(R.string.text_history)).rows().single()
        assertTrue(settled(history, 1))
        val card = history.films().single()
        // The history card title joins the stored name, the message and the translation; the star
        // comes from the Favorite row with the same id.
        assertEquals("Тихая гавань, 6 серия (LostFilm)", card.title)
        assertTrue(card.isStar)
    }

    // TV-9, favourites: each favourite with the newest episode the site reports for it
    @Test
    fun favouritesSectionShowsTheNewestEpisodeOfEachFavourite() {
        app.database.use {
            insert("Favorite", "idSerial" to 102, "name" to "Тихая гавань 2 сезон", "translate" to "",
                "url" to "serial-102-Tihaya_gavan-2-season.html", "number" to 1)
        }
        val favourites = tv().openSection(text(R.string.text_favorite)).rows().single()
        assertTrue(settled(favourites, 1))
        val card = favourites.films().single()
        // The title keeps the stored name and adds the newest episode the site reports, "5 серия"
        // here; the message stands in the failure text.
        assertTrue(card.title, card.title.startsWith("Тихая гавань 2 сезон ") && "5 серия" in card.title)
        assertEquals("102", card.idSerial)
    }

    // TV-10
    @Test
    fun moviesSectionShowsNewMoviesAndTheStoredOnes() {
        app.database.use {
            insert("FavoriteMovie", "movieId" to 4, "translateId" to 0, "data" to "{\"id\":4}", "name" to "Лесной дом",
                "original_name" to "Forest House")
        }
        val movies = tv().openSection(text(R.string.text_movies))
        assertEquals(listOf(R.string.text_movies, R.string.text_favorite, R.string.text_history).map(::text),
            movies.rows().map { it.headerItem.name })
        assertTrue(settled(movies.rows()[0], 2))
        assertEquals(listOf("Весёлые соседи", "Последний рейс"), movies.rows()[0].films().map { it.title })
        assertTrue(settled(movies.rows()[1], 1))
        // The poster URL is built from original_name with the space encoded as "+", so "Forest
        // House" ends the URL as "/movie/Forest+House".
        assertEquals("https://appserver.example/api/video_info/poster/movie/Forest+House", movies.rows()[1].films().single().image)
        // The history row has no entries here; it counts as loaded once its closing BoolOption is
        // enabled.
        assertTrue(settle { (movies.rows()[2].cards().last() as? BoolOption)?.enabled == true })
    }

    // TV-11
    @Test
    fun offlineRowPlaysTheDownloadedEpisode() {
        // paid() keeps the promo out of the way, so a click on the downloaded episode starts the
        // offline player with the stored path.
        paid()
        app.database.use {
            insert("OfflineVideo", "idSerial" to 101, "url" to "/storage/Season2Hit/101_1.mp4", "name" to "Тихая гавань 1 серия",
                "lastDuration" to 0L)
        }
        val offline = tv().openSection(text(R.string.text_offline))
        val row = offline.rows().single()
        assertTrue(settled(row, 1))
        offline.click(row, row.films().single())
        val play = awaitStart(OfflinePlayerActivity::class.java)!!
        assertEquals(listOf("/storage/Season2Hit/101_1.mp4"), play.getStringArrayExtra("uri_list")!!.toList())
    }

    // TV-12: the next page near a row's end, and a reload on return once the row went stale
    @Test
    fun rowsPageOnAndReloadOnReturn() {
        // The controller is kept so that the TV activity can be paused, stopped, restarted and
        // resumed below.
        val tv = startTv()
        val section = tv.get().openSection(text(R.string.text_update))
        val feed = section.rows().single()
        assertTrue(settled(feed, 5))
        // Selecting the last of the five cards requests the next page, which brings the row to 8
        // films.
        section.select(feed, feed.films().last())
        assertTrue(settled(feed, 8))

        val later = tv.get().openSection(text(R.string.see_later))
        val row = later.rows().single()
        assertTrue(settle { (row.cards().last() as? BoolOption)?.enabled == true })
        // The SeeLater row is inserted after the row has loaded, so the row is stale. The TV
        // screen is paused and stopped while the grid opens, then restarted and resumed after back
        // is pressed in the grid, and the return must reload the row to show the new series.
        app.database.use { insert("SeeLater", "idSerial" to 201, "name" to "Северный ветер", "url" to "serial-201-Severnyj_veter.html") }
        later.click(row, row.cards().first())
        val grid = Robolectric.buildActivity(VerticalGridActivity::class.java, awaitStart(VerticalGridActivity::class.java)!!)
        tv.pause().stop()
        grid.setup().get().onBackPressed()
        tv.restart().resume()
        assertTrue(settled(row, 1))
        assertEquals("Северный ветер", row.films().single().title)
    }

    // TV-13
    @Test
    fun cardsOpenTheSeriesOrTheMoviePage() {
        paid()
        val activity = tv()
        val feed = activity.openSection(text(R.string.text_update))
        val row = feed.rows().single()
        assertTrue(settled(row, 5))
        // The series card must pass its SeasonInfo as JSON under "seasonInfo", and its urlSerial
        // must be the page of series 102.
        feed.click(row, row.films().first())
        val page = awaitStart(PageFilmActivity::class.java)!!
        assertEquals("serial-102-Tihaya_gavan-2-season.html",
            Gson().fromJson(page.getStringExtra("seasonInfo"), SeasonInfo::class.java).urlSerial)

        val movies = activity.openSection(text(R.string.text_movies))
        val newMovies = movies.rows()[0]
        assertTrue(settled(newMovies, 2))
        movies.click(newMovies, newMovies.films().first())
        // A movie card opens PageMovieActivity with movie_data that contains the movie's title.
        assertTrue(awaitStart(PageMovieActivity::class.java)!!.getStringExtra("movie_data")!!.contains("Весёлые соседи"))
    }

    // TV-14
    @Test
    fun allCardOpensTheRowAsAFourColumnGrid() {
        val popular = tv().openSection(text(R.string.text_popular))
        val row = popular.rows().single()
        popular.click(row, row.cards().first())
        val open = awaitStart(VerticalGridActivity::class.java)!!
        val screen = Robolectric.buildActivity(VerticalGridActivity::class.java, open).setup().get()
        val grid = gridOf(screen)
        // The first card of a row is its "all" card, and opening it gives a grid with all five
        // films and no "all" card of its own.
        assertTrue(settle { grid.cards().filterIsInstance<FilmInfo>().size == 5 })
        assertTrue(grid.cards().none { it is CategoryData })
        assertEquals(text(R.string.text_popular), grid.title)
        assertEquals(4, (grid.gridPresenter as VerticalGridPresenter).numberOfColumns)
        // the browse screen's orbs have no action here, so the grid hides them
        assertTrue(listOf(R.id.play_orb, R.id.quit_orb, R.id.search_button).none { screen.findViewById<View>(it).isShown })
    }

    // TV-14, watch now: its grid holds no "all" card of its own either
    @Test
    fun watchNowGridHasNoAllCard() {
        val watch = tv().openSection(text(R.string.text_watch_now))
        val row = watch.rows().single()
        watch.click(row, row.cards().first())
        val open = awaitStart(VerticalGridActivity::class.java)!!
        val grid = gridOf(Robolectric.buildActivity(VerticalGridActivity::class.java, open).setup().get())
        assertTrue(settle { (grid.cards().lastOrNull() as? BoolOption)?.enabled == true })
        assertTrue(grid.cards().none { it is CategoryData })
    }

    // TV-15: the gate before content for a user without premium. No ad ever loads, and the update
    // check's a_tv 0 asks for the promo on TV: it counts down, and back after it opens the card's page.
    @Test
    fun adGateShowsThePromoThenOpensTheContent() {
        val movies = tv().openSection(text(R.string.text_movies))
        // paid() is not called here, so opening content passes through the promo gate.
        movies.click(movies.rows()[0], movies.rows()[0].cards().first())
        val open = awaitStart(VerticalGridActivity::class.java)!!
        val grid = gridOf(Robolectric.buildActivity(VerticalGridActivity::class.java, open).setup().get())
        assertTrue(settle { grid.cards().filterIsInstance<FilmInfo>().size >= 2 })
        // The click goes straight to the grid's item listener, with the second film card as the
        // item.
        grid.onItemViewClickedListener.onItemClicked(null, grid.cards().filterIsInstance<FilmInfo>()[1], null, null)
        val promo = Robolectric.buildActivity(PromoTvActivity::class.java, awaitStart(PromoTvActivity::class.java)!!).setup().get()
        promo.onBackPressed()
        // A back press during the countdown only shows a wait toast, and the content must not have
        // started yet.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Подождите еще"))
        // The countdown is given up to ten seconds to change the text to the press-back prompt;
        // only the next back press then opens the movie page.
        assertTrue(settle(10) { promo.findViewById<TextView>(R.id.after_logo_tv).text.startsWith("Нажмите кнопку назад") })
        assertTrue(startedActivities().none { it.component!!.className == PageMovieActivity::class.java.name })
        promo.onBackPressed()
        assertNotNull(awaitStart(PageMovieActivity::class.java))
    }

    // TV-16
    @Test
    fun settingsSectionOpensTheSettingScreens() {
        val settings = tv().openSection(text(R.string.text_setting))
        assertEquals(listOf(text(R.string.setting), text(R.string.about_program)), settings.rows().map { it.headerItem.name })
        val (options, about) = settings.rows()
        // The options row holds nine cards. The clicks below check that each chosen button starts
        // its screen, alert or dialog fragment.
        assertEquals(9, options.cards().size)
        settings.click(options, options.cards().first { (it as SettingsButton).item == SettingsSection.PLAYER })
        assertEquals(SettingsSection.PLAYER.ordinal, awaitStart(SettingActivity::class.java)!!.getIntExtra("item", -1))
        settings.click(options, options.cards().first { (it as SettingsButton).item == SettingsSection.CHECK_SERVER })
        assertNotNull(awaitStart(CheckServerActivity::class.java))
        settings.click(about, about.cards().first { (it as ActionButton).item == MenuAction.ABOUT_PROGRAM })
        assertNotNull(awaitStart(AboutProgramActivity::class.java))
        settings.click(about, about.cards().first { (it as ActionButton).item == MenuAction.HISTORY_CHANGE })
        assertNotNull(awaitAlert(text(R.string.history_change_text)))
        settings.click(options, options.cards().first { (it as SettingsButton).item == SettingsSection.ADS_OFF })
        assertNotNull(awaitStart(PrimeActivity::class.java))
        settings.click(options, options.cards().first { (it as SettingsButton).item == SettingsSection.EDIT_FAVORITE })
        assertTrue(settle { settings.parentFragmentManager.findFragmentByTag("DialogEditFavoriteFragment") != null })
        // The update alert's title is text_new_version followed by " 2.5.0". Dialogs shown before
        // the click are counted first, so only the dialog the click adds is checked.
        val update = text(R.string.text_new_version) + " 2.5.0"
        fun updateDialogs() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().count { it.title() == update }
        val before = updateDialogs()
        settings.click(about, about.cards().first { (it as ActionButton).item == MenuAction.CHECK_UPDATE })
        assertTrue(settle { updateDialogs() == before + 1 })
    }

    // TV-17: the play orb reopens the last episode (none yet: the warning), the quit orb leaves
    @Test
    fun titleOrbsReopenTheLastEpisodeAndLeave() {
        val activity = tv()
        activity.headers()
        activity.findViewById<View>(R.id.play_orb).performClick()
        // With no last episode stored, the play orb shows the text_about_function alert and leaves
        // the activity open.
        assertNotNull(awaitAlert(text(R.string.text_about_function)))
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.quit_orb).performClick()
        assertTrue(settle { activity.isFinishing })
    }

    // TV-18
    @Test
    fun leavingWithAutoSyncBacksUpTheDataFirst() {
        // With auto_sync set to 2 and storage permissions granted, the back press must write
        // exactly one DataBackup_ file to backupDirectory before the activity finishes.
        prefs().edit().putInt("auto_sync", 2).putBoolean("auto_correct_sync_problem", false).commit()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS)
        val activity = tv()
        activity.headers()
        activity.onBackPressed()
        assertTrue(settle { activity.isFinishing })
        assertEquals(1, File(AppHelper.backupDirectory).listFiles { f -> f.name.startsWith("DataBackup_") }!!.size)
    }

    // TV-18, account sync: a token the server no longer knows leaves at once
    @Test
    fun leavingWithARejectedAccountTokenFinishes() {
        // The token "expired" is unknown to the server, and leaving must still finish the
        // activity.
        prefs().edit().putInt("auto_sync", 2).putBoolean("auto_sync_sh_data", true).putString("sh_hash", "expired").commit()
        val activity = tv()
        activity.headers()
        activity.onBackPressed()
        assertTrue(settle { activity.isFinishing })
    }

    // SRC-2: a tag link on the series page opens the grid of that tag's series
    @Test
    fun tagLinkOnTheSeriesPageOpensItsGrid() {
        paid()
        val feed = tv().openSection(text(R.string.text_update))
        val row = feed.rows().single()
        assertTrue(settled(row, 5))
        feed.click(row, row.films().first())
        val page = Robolectric.buildActivity(PageFilmActivity::class.java, awaitStart(PageFilmActivity::class.java)!!).setup().get()
        var link: ClickableSpan? = null
        var description: TextView? = null
        // The poll assigns description and link on each pass until a clickable span covering
        // "маяк" is found; if none is ever found, link!! fails below.
        settle {
            description = page.findViewById(R.id.description)
            val spanned = description?.text as? Spanned ?: return@settle false
            link = spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
                .firstOrNull { spanned.substring(spanned.getSpanStart(it), spanned.getSpanEnd(it)) == "маяк" }
            link != null
        }
        link!!.onClick(description!!)
        val open = awaitStart(VerticalGridActivity::class.java)!!
        val grid = gridOf(Robolectric.buildActivity(VerticalGridActivity::class.java, open).setup().get())
        // The grid takes the tag with a leading "#" as its title and holds series 101 and 102.
        assertEquals("#маяк", grid.title)
        assertTrue(settle { grid.cards().filterIsInstance<FilmInfo>().size == 2 })
        assertEquals(setOf("101", "102"), grid.cards().filterIsInstance<FilmInfo>().map { it.idSerial }.toSet())
    }

    // TV-18, account sync: the changes go up to the account before the app closes
    @Test
    fun leavingWithAccountSyncUploadsTheChangesFirst() {
        // A valid token is stored before the start. After the back press, HistoryChanges must have
        // no rows left with sync 0, so every pending change was uploaded before the activity
        // finished.
        val token = NetworkClient.authorize("user@example.org", "user-pass").first
        prefs().edit().putInt("auto_sync", 2).putBoolean("auto_sync_sh_data", true).putString("sh_hash", token).commit()
        app.database.use {
            insert("Favorite", "idSerial" to 201, "name" to "Северный ветер", "translate" to "",
                "url" to "serial-201-Severnyj_veter.html", "number" to 1)
        }
        val activity = tv()
        activity.headers()
        activity.onBackPressed()
        assertTrue(settle { activity.isFinishing })
        assertEquals(0, app.database.use { select("HistoryChanges").whereSimple("sync = ?", "0").exec { count } })
    }

    /**
     * The query is typed into the leanback search editor and submitted with the search action, and
     * the test waits for the results to hold one row. If that row never comes, the get(0) on the
     * final line fails.
     */
    private fun search(query: String, fragment: SearchSupportFragment): ListRow {
        val editor = fragment.requireView().findViewById<EditText>(androidx.leanback.R.id.lb_search_text_editor)
        editor.setText(query)
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle { fragment.rowsSupportFragment?.adapter?.size() == 1 }
        return fragment.rowsSupportFragment.adapter.get(0) as ListRow
    }

    /**
     * The search button starts SearchTvActivity, which is built and set up here. Its
     * fragmentContainer holds the SearchSupportFragment that the queries are typed into.
     */
    private fun openSearch(activity: TvActivity): SearchSupportFragment {
        activity.findViewById<View>(R.id.search_button).performClick()
        val screen = Robolectric.buildActivity(SearchTvActivity::class.java, awaitStart(SearchTvActivity::class.java)!!).setup().get()
        return screen.supportFragmentManager.findFragmentById(R.id.fragmentContainer) as SearchSupportFragment
    }

    // SRC-3: series search on submit; its "all" card opens the grid of the same search
    @Test
    fun tvSearchFindsSeriesAndOpensTheirGrid() {
        val search = openSearch(tv().also { it.headers() })
        val results = search("тихая", search)
        assertTrue(settled(results, 2))
        assertEquals(setOf("Тихая гавань 1 сезон", "Тихая гавань 2 сезон"), results.films().map { it.title }.toSet())
        // The listener is cast to the Any? form so that it can be called directly, with the row's
        // first card, the "all" card, and the row.
        @Suppress("UNCHECKED_CAST")
        (search.rowsSupportFragment.onItemViewClickedListener as androidx.leanback.widget.BaseOnItemViewClickedListener<Any?>)
            .onItemClicked(null, results.cards().first(), null, results)
        val open = awaitStart(VerticalGridActivity::class.java)!!
        val grid = gridOf(Robolectric.buildActivity(VerticalGridActivity::class.java, open).setup().get())
        assertTrue(settle { grid.cards().filterIsInstance<FilmInfo>().size == 2 })
    }

    // SRC-3 with the Movies header selected: a movie search; a second query replaces the results
    @Test
    fun tvMovieSearchShowsOnlyTheLastQuerysMovies() {
        val activity = tv()
        // Selecting the Movies header before the search opens makes it a movie search.
        activity.openSection(text(R.string.text_movies))
        val search = openSearch(activity)
        val results = search("лес", search)
        assertTrue(settled(results, 1))
        assertEquals("Лесной дом", results.films().single().title)
        // The second query must replace the first one's results rather than add to them.
        search("тайна", search)
        assertTrue(settle { results.films().map { it.title } == listOf("Тайна озера") })
        // After a one-second pause, a late answer to the first query would show up. The row must
        // still hold one MOVIES "all" card and only the second query's movie.
        settle(1) { false }
        assertEquals(listOf(CategoryData(ContentCategory.MOVIES)), results.cards().filterIsInstance<CategoryData>())
        assertEquals(listOf("Тайна озера"), results.films().map { it.title })
    }

    // TV-15: the promo screen recreated on a configuration change still opens the content after it
    @Test
    fun recreatedPromoStillOpensTheContent() {
        var opened = false
        // The callback is carried by the intent built by LAUNCHER.createIntent, and the activity
        // is recreated before use.
        val intent = PromoTvActivity.LAUNCHER.createIntent(app, PageBackCallback { opened = true })
        val promo = Robolectric.buildActivity(PromoTvActivity::class.java, intent).setup().recreate().get()
        // The countdown field is set on the recreated instance instead of waiting for it. The back
        // press must still reach the callback from the intent.
        PromoTvActivity::class.java.getDeclaredField("elapsedSeconds").apply { isAccessible = true }.setInt(promo, 7)
        promo.onBackPressed()
        assertTrue(opened)
    }

    // TV-9 cards: a card bound to another series drops the rate of the one it showed before
    @Test
    fun reboundCardShowsNoRateOfTheSeriesBefore() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // These callbacks are not needed by the presenter in this test, so all four do nothing.
        val pages = object : CardListHost {
            override fun showProgress() {}
            override fun hideProgress() {}
            override fun onRefresh() {}
            override fun onFavoriteChanged(idSerial: String, isFavorite: Boolean) {}
        }
        val presenter = EpisodePresenter(app, false, pages, false, false, 1)
        val card = presenter.onCreateViewHolder(FrameLayout(app)) as EpisodePresenter.ViewHolder
        // The same string is passed for the first two arguments, and the image URL is fixed.
        fun film(data: String) = FilmInfo(data, data, "https://cdn.seasonvar.ru/oblojka/1.jpg")
        presenter.onBindViewHolder(card, film("serial-101-Tihaya_gavan.html"))
        assertTrue(settle { card.rateText.text.isNotEmpty() })
        synchronized(serverLock) {
            presenter.onBindViewHolder(card, film("serial-102-Tihaya_gavan-2-season.html"))
            // The rate must clear at the moment of rebinding, before any answer for series 102
            // could arrive.
            assertEquals("", card.rateText.text.toString())
            // Both rebinds run while serverLock is held. After release, settleBackground lets any
            // rate load finish, and the text must still be empty, so no late answer for 101 or 102
            // lands on a card now bound to serial-0.
            presenter.onBindViewHolder(card, film("serial-0-none.html"))
        }
        settleBackground()
        assertEquals("", card.rateText.text.toString())
    }

    // SRC-3: a new movie query paged at once asks for its first page only once
    @Test
    fun newMovieQueryIsNotPagedBeforeItsFirstPage() {
        val cards = ArrayObjectAdapter()
        val movies = CdnMovieAdapter(app, cards)
        movies.reload()
        // The first reload fills the adapter with films, and the pool is drained before the new
        // query is set.
        assertTrue(settle { cards.size() > 1 && cards.get(cards.size() - 1) is FilmInfo })
        settleBackground()
        movies.onSelected("тайна")
        movies.reload()
        // loadMore comes right after the reload of the new query. The expected single "Тайна
        // озера" means that the first page is asked for and added only once.
        movies.loadMore()
        settleBackground()
        assertEquals(listOf("Тайна озера"), (0 until cards.size()).mapNotNull { (cards.get(it) as? FilmInfo)?.title })
    }

    // TV-9, TV-10, TV-11: a row pages one batch at a time, and a reload drops what an earlier
    // batch still had queued
    private fun pagesOneBatchAtATime(list: BaseListAdapter, titles: List<String>) {
        fun films() = (0 until list.adapter.size()).mapNotNull { (list.adapter.get(it) as? FilmInfo)?.title }
        val pool = Class.forName("org.jetbrains.anko.AsyncKt").getDeclaredField("backgroundExecutor\$delegate")
            .apply { isAccessible = true }.get(null) as Lazy<*>
        // the step's background work ends; what it posts stays queued on the main thread
        fun unposted(step: () -> Unit) {
            val done = (pool.value as ThreadPoolExecutor).completedTaskCount
            step()
            while ((pool.value as ThreadPoolExecutor).completedTaskCount == done) Thread.sleep(10)
        }
        unposted { list.reload() }
        // loadMore is called while the first page is still queued, and after settling only that
        // page of five shows.
        list.loadMore()
        settleBackground()
        assertEquals(titles.reversed().take(5), films())
        unposted { list.loadMore() }
        // The batch queued by loadMore is dropped by the reload that follows it, so the row still
        // shows the first five.
        list.reload()
        settleBackground()
        assertEquals(titles.reversed().take(5), films())
        list.loadMore()
        settleBackground()
        // A loadMore with nothing pending brings in the last two, and all seven show newest first.
        assertEquals(titles.reversed(), films())
    }

    @Test
    fun storedRowsPageOneBatchAtATime() {
        // Each of the seven names gets an OfflineVideo, a History and a HistoryMovie row, with ids
        // 101 to 107 for the first two tables and 0 to 6 for HistoryMovie.
        val names = (1..7).map { "Серия $it" }
        app.database.use {
            names.forEachIndexed { i, name ->
                insert("OfflineVideo", "idSerial" to 101 + i, "url" to "/storage/$i.mp4", "name" to name, "lastDuration" to 0L)
                insert("History", "idSerial" to 101 + i, "name" to name, "message" to "1 серия", "translate" to "Стандартный",
                    "url" to "serial-${101 + i}-x.html")
                insert("HistoryMovie", "movieId" to i, "translateId" to 0, "data" to "{}", "name" to name, "original_name" to name)
            }
        }
        pagesOneBatchAtATime(OfflineVideoAdapter(app, ArrayObjectAdapter()), names)
        // The titles here are expected in the history card form "name, 1 серия (Стандартный)"; the
        // other two adapters keep the plain names.
        pagesOneBatchAtATime(MovieListAdapter(app, ArrayObjectAdapter(), 1), names.map { "$it, 1 серия (Стандартный)" })
        pagesOneBatchAtATime(FavoriteHistoryAdapter(app, ArrayObjectAdapter(), mode = 1), names)
    }
}
