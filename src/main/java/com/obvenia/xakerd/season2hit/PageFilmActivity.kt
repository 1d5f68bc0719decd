/*
 * Shows the page of a film or series and keeps its bookmark and stored links in step with the
 * site. onCreate reads a SeasonInfo from the intent as JSON, and loadSeasonInfo runs
 * SeasonController.load on a worker thread. Its statusCode then chooses the next step: fill the
 * ViewPager with a series tab and an info tab, search for a new URL, or show a network toast. The
 * favorite menu item switches the bookmark through helper functions, and setFavoriteState keeps
 * isFavorite, SeasonState.isFavorite and the icon together. A banner and an interstitial ad run
 * alongside, and runWhenReady lets the interstitial go first before a callback.
 */
package com.obvenia.xakerd.season2hit

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.obvenia.xakerd.season2hit.activity.BaseAdActivity
import com.obvenia.xakerd.season2hit.adapter.ViewPagerAdapter
import com.obvenia.xakerd.season2hit.controller.SeasonController
import com.obvenia.xakerd.season2hit.fragment.StatusCodeSource
import com.obvenia.xakerd.season2hit.fragment.FilmInfoFragment
import com.obvenia.xakerd.season2hit.fragment.PlaylistProvider
import com.obvenia.xakerd.season2hit.fragment.UrlListFragment
import com.obvenia.xakerd.season2hit.model.SeasonInfo
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.prefs.SeasonState
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog
import com.obvenia.xakerd.season2hit.util.addFavorite
import com.obvenia.xakerd.season2hit.util.deleteFavoriteOnServer
import com.obvenia.xakerd.season2hit.util.fetchSiteCookie
import com.obvenia.xakerd.season2hit.util.removeFavorite

import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

import org.json.JSONObject
import spencerstudios.com.bungeelib.Bungee

import java.net.URLEncoder
import java.util.Calendar

/**
 * Класс перехода на фрагменты страницы фильма или cериала с информацией и ссылками на проигрываемый видеоматериал
 *
 */
class PageFilmActivity : BaseAdActivity(), PlayerCallbacks {

    /**
     * Banner created in onCreate and then paused, resumed and destroyed with the activity
     * lifecycle.
     */
    private lateinit var adView: AdView
    private lateinit var progressDialog: LoadingDialog
    private lateinit var actionBar: ActionBar
    /**
     * Null until a load succeeds, and set back to null after the ad is dismissed or fails to show.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * True while an interstitial request is pending, so loadInterstitialIfNeeded does not start a
     * second one.
     */
    private var adLoading = false

    /**
     * Assigned only in onCreateOptionsMenu; setFavoriteState called before the menu is inflated
     * would hit an uninitialized lateinit property.
     */
    private lateinit var favoriteItem: MenuItem
    /**
     * Written on worker threads by checkFavoriteInDb and findNewUrl, and on the main thread by
     * setFavoriteState.
     */
    private var isFavorite = false
    private lateinit var pref: SharedPreferences


    private lateinit var adapter: ViewPagerAdapter
    /**
     * Drawable resource ids chosen in onCreate from AppSettings.oldIcon; they stay 0 until then.
     */
    private var favoriteIcon = 0
    private var notFavoriteIcon = 0

    /**
     * Built in onCreate from seasonInfo; its statusCode after load() decides the branch taken in
     * loadSeasonInfo.
     */
    private lateinit var seasonController: SeasonController
    private lateinit var seasonInfo: SeasonInfo

    /**
     * Добавить сериал в избранное или удалить из него
     *
     * @param state флаг добавления сериала в избранное
     */
    private fun toggleFavorite(state: Boolean) {
        // The add or remove call runs off the main thread; the icon, toast and dialog changes wait
        // for uiThread. onFavoriteClicked shows the progress dialog and this method always
        // dismisses it.
        doAsync {
            //если в избранное добавляем
            var siteCookie = ""
            // siteCookie stays empty on the remove path and is used only when adding.
            if (state) {
                siteCookie = addFavorite(this@PageFilmActivity, seasonInfo.idSerial)
            } else {
                removeFavorite(this@PageFilmActivity, seasonInfo.idSerial)
            }
            //Переходим в главный поток
            uiThread {
                //меняем значок кнопки
                setFavoriteState(state)//меняем значок звезды
                //выводим сообщение о том что сериал добавлен или удален
                val toast = if (state) {
                    //добавлен
                    Toast.makeText(this@PageFilmActivity,getString(R.string.added_to_favorite), Toast.LENGTH_SHORT)
                } else {
                    //удален
                    Toast.makeText(this@PageFilmActivity,getString(R.string.delete_from_favorite), Toast.LENGTH_SHORT)
                }
                toast.show()
                if (state && AppSettings.autoElevation) {
                    // The cookie is written only when adding with auto elevation on. The value is
                    // whatever addFavorite returned.
                    pref.edit().putString("site_cookie", siteCookie).apply()
                    // The "site_cookie" preference and AppSettings.siteCookie receive the same
                    // value.
                    AppSettings.siteCookie = siteCookie
                }
                //убираем диалог загрузки
                progressDialog.dismissDialog()
            }
        }
    }

    /**
     * Загрузка разметки для вкладки информации о сериале
     */
    private fun loadSeasonInfo() {
        // Loading and the database check both run on the worker thread, so isFavorite is already
        // set when the uiThread block reads it.
        doAsync {
            Log.i("PageFilmActivity->", "findInfoTask(urlSerial=${seasonInfo.urlSerial}")
            seasonController.load()
            // The label prefix and the favorite lookup happen only after a successful load.
            if (seasonController.statusCode == 200) {
                SeasonState.setSeasonLabelPrefix(seasonInfo.nameFilm)
                checkFavoriteInDb()
            }

            //Необходимо перейтий в главный поток, чтобы отобразить панельку сверху в виде таба и загрузить на нее информацию
            uiThread {
                //проверяем на наличие ошибки 404
                when (seasonController.statusCode) {
                    200 -> {
                        // Needs favoriteItem, so the options menu must already exist when a 200
                        // result arrives.
                        setFavoriteState(isFavorite)
                        //если в заголовке все еще SeasonHit тогда меняем на наименование фильма или сериала

                        if (actionBar.title.toString().contains(getString(R.string.app_name))) {
                            actionBar.title = seasonInfo.nameFilm
                        }

                        //вывод табов во вьюпейджер
                        val viewPager = findViewById<ViewPager>(R.id.view_pager)
                        // setupPagerAdapter reads isFavorite to order the tabs, which is why
                        // checkFavoriteInDb runs before this block.
                        setupPagerAdapter(viewPager)
                        val tabLayout = findViewById<TabLayout>(R.id.tabs)
                        // The tabs take their titles from the adapter's fragment titles.
                        tabLayout!!.setupWithViewPager(viewPager)
                    }

                    // The stored URL no longer answers; findNewUrl looks for a replacement and
                    // then closes the activity. Any status other than 200, 404 and 502 matches no
                    // branch.
                    404 -> findNewUrl()
                    // A 502 result only shows a toast asking the user to connect to the network.
                    502 -> {
                        val toast = Toast.makeText(this@PageFilmActivity, "Подключитесь к сети", Toast.LENGTH_SHORT)
                        toast.show()
                    }
                }
            }
        }
    }

    /**
     * Поиск нового адреса сериала в случае если не удалось загрузить разметку
     */
    private fun findNewUrl() {
        // Runs on the main thread from the 404 branch and does all its network and favorite work
        // inside doAsync.
        Log.i("PageFilmActivity->", "getNewUrl(urlSerial=${seasonInfo.idSerial}")

        // Captured by searchUrlInList and set to the first match; stays empty when no suggestion
        // matches.
        var newUrl = ""                     //переменная для новой ссылки

        //ищем в списке ссылку с id сериала и запоминаем первую найденную
        fun searchUrlInList(urls: ArrayList<String>): Boolean {
            for (i in 0 until urls.size) {
                // The second "-" segment is compared with idSerial, the same rule createIntent
                // uses: "serial-1234-name" gives "1234". A URL with no "-" simply does not match.
                if (urls[i].split("-").getOrNull(1) == seasonInfo.idSerial) {
                    newUrl = urls[i]
                    return true
                }
            }
            return false
        }

        // Each pass asks the autocomplete endpoint with a prefix of nameFilm one character longer
        // than the last, starting at 4 characters.
        doAsync {
            val foundUrls = ArrayList<String>()//создаем пустой лист строк, в который добавим список новых url
            var n = 0                           //создаем переменную цикла
            do {                                //начинаем цикл постепенного перебора по началу наименования фильма
                n++
                var searchNext = false
                // When the name has n+3 characters or fewer, the whole name is sent. Example:
                // "Lost" with n=1 sends "Lost".
                val startFilmText = if (seasonInfo.nameFilm.length > (n + 3)) {
                    seasonInfo.nameFilm.substring(0, n + 3)
                } else seasonInfo.nameFilm
                //создаем переменую поиска и посылаем запрос на сервер
                val search = "autocomplete.php?query=" + URLEncoder.encode(startFilmText, "UTF-8")
                // Blocking request, valid here only because it runs inside doAsync.
                val result = khttp.get(AppHelper.buildUrl(path = search))

                if (result.statusCode == 200) {
                    // Expects a "data" array of URL strings and a "suggestions" object holding a
                    // "valu" array; a missing key makes these getters throw.
                    val jsonObject = JSONObject(result.text)
                    val jsonOuterArray = jsonObject.getJSONArray("data")
                    val jsonObjectSuggestions = jsonObject.getJSONObject("suggestions")
                    val jsonInnerArray = jsonObjectSuggestions.getJSONArray("valu")

                    // A reply whose only suggestion is the not_found string counts as empty and
                    // ends the loop.
                    if (jsonInnerArray.length() != 1 || jsonInnerArray.getString(0) != resources.getString(R.string.not_found)) {
                        val length = jsonOuterArray.length()
                        if (length > 0) {
                            for (i in 0 until length) {
                                // foundUrls keeps growing across passes, and searchUrlInList
                                // rescans the whole list each time.
                                foundUrls.add(jsonOuterArray.getString(i))
                            }
                        }
                        //проверяем в массиве jsonOuterArray наличие id искомого сериала
                        if (!searchUrlInList(foundUrls)) {
                            // The loop goes on only without a match, while the name is longer than
                            // the prefix and n ≤ 9. So there are at most ten requests, with
                            // prefixes of 4 to 13 characters. A non-200 reply leaves searchNext
                            // false and stops the loop.
                            searchNext = seasonInfo.nameFilm.length > (n + 3) && n <= 9
                        }
                    }
                }
            } while (searchNext)

            // newUrlId is empty when nothing was found, which skips the favorite transfer below.
            val segmentUrl = newUrl.split("-")
            val newUrlId = segmentUrl.getOrElse(1) { "" }
            //запускаем процесс переброса избранного в случае нахождения нового url
            if (newUrlId.isNotEmpty() && newUrlId != seasonInfo.idSerial && AppSettings.autoElevation) {
                //проверяем наличие в избранном
                this@PageFilmActivity.database.use {
                    // Sets the isFavorite field from the old id before deciding whether to move
                    // the bookmark.
                    select("Favorite")
                        .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial)
                        .exec { isFavorite = count > 0 }
                }
                //действия в случае нахождения закладки
                if (isFavorite) {
                    //удаляем старую закладку из базы
                    deleteFavoriteOnServer(seasonInfo.idSerial.toInt())
                    //добавляем в базу новую заклдаку
                    fetchSiteCookie(newUrlId.toInt())
                }
            }

            // нужно выйти и снова войти в фильм
            uiThread {
                // There are three outcomes: a different URL rewrites the stored rows, while the
                // same URL or no URL shows text_try_later.
                if (!TextUtils.isEmpty(newUrl)) {
                    if (seasonInfo.urlSerial != newUrl) {
                        // Becomes true as soon as the database block finishes, whether or not any
                        // row matched.
                        var updated = false
                        this@PageFilmActivity.database.use {
                            // Each of Favorite, History and SeeLater has url and idSerial
                            // rewritten for rows with the old id. Only tables where a row changed
                            // raise their sort flag.
                            if (update("Favorite", "url" to newUrl, "idSerial" to newUrlId.toInt())
                                    .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial).exec() > 0) {
                                AppSettings.isFavoriteSorted = true
                            }
                            if (update("History", "url" to newUrl, "idSerial" to newUrlId.toInt())
                                    .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial).exec() > 0) {
                                AppSettings.isHistorySorted = true
                            }
                            if (update("SeeLater", "url" to newUrl, "idSerial" to newUrlId.toInt())
                                    .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial).exec() > 0) {
                                AppSettings.isSeeLaterSorted = true
                            }
                            updated = true
                        }
                        if (updated) {
                            val toast = Toast.makeText(this@PageFilmActivity, R.string.url_is_update, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                    } else {
                        val toast = Toast.makeText(this@PageFilmActivity, R.string.text_try_later, Toast.LENGTH_SHORT)
                        toast.show()
                    }
                } else {
                    val toast = Toast.makeText(this@PageFilmActivity, R.string.text_try_later, Toast.LENGTH_SHORT)
                    toast.show()
                }
                // Whatever the result, the dialog closes and onBackPressed leaves the page with
                // the slide transition.
                progressDialog.dismissDialog()
                onBackPressed()
            }
        }
    }

    /**
     * Загрузка промежуточной рекламы на главный экран
     */
    private fun loadInterstitialIfNeeded() {
        // At most one request is outstanding, and none starts while an ad is already held.
        if (!adLoading && interstitialAd == null) {
            adLoading = true
            requestInterstitialAd()
        }
    }

    /**
     * Does not check adLoading or interstitialAd itself; onResume calls it directly. interfaceMode
     * 1 selects the alternative unit id.
     */
    private fun requestInterstitialAd() {
        val adRequest = AdRequest.Builder().build()
        val isTvMode = AppSettings.interfaceMode == 1
        val adUnitId = if (isTvMode) "YOUR_INTERSTITIAL_AD_UNIT_ID_ALT"
        else "YOUR_INTERSTITIAL_AD_UNIT_ID"
        InterstitialAd.load(
            this,
            adUnitId,
            adRequest,
            object : InterstitialAdLoadCallback() {
                // Both callbacks clear adLoading so that loadInterstitialIfNeeded can try again
                // later.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    interstitialAd = null
                    adLoading = false
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    adLoading = false
                }
            }
        )
    }

    /**
     * Функция запускает процесс удаления или сохранения в базу закладки
     *
     * @param state флаг определяющий добавление или удаление, проверка в базе на наличие сериала
     *              в базе закладок
     */
    private fun setFavoriteState(state: Boolean) {
        // The field, the shared SeasonState flag and the menu icon are changed together here and
        // nowhere else.
        isFavorite = state
        SeasonState.isFavorite = state
        if (isFavorite) {
            favoriteItem.setIcon(favoriteIcon)
        } else {
            favoriteItem.setIcon(notFavoriteIcon)
        }
    }

    /**
     * The series fragment is added first, then the info fragment is inserted at index 1 when fast
     * access is on and the series is a favorite, giving [series, info]. Otherwise it goes to 0,
     * giving [info, series]. Other methods find tabs by title, so they do not depend on this
     * order.
     */
    private fun setupPagerAdapter(viewPager: ViewPager?) {
        val infoFragment = FilmInfoFragment.newInstance(seasonInfo)
        val seriesFragment = UrlListFragment.newInstance(seasonInfo.idSerial)
        adapter.addFragment(seriesFragment, getString(R.string.series))
        val infoIndex = if (AppSettings.isFastAccess() && isFavorite) 1 else 0
        adapter.insertFragment(infoIndex, infoFragment, getString(R.string.info))
        viewPager!!.adapter = adapter
    }

    /**
     * Поиск в базе закладок по id сериала
     */
    private fun checkFavoriteInDb() {
        // Called on the worker thread from loadSeasonInfo; the select result sets the isFavorite
        // field.
        this@PageFilmActivity.database.use {
            select("Favorite")
                .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial)
                .exec { isFavorite = count > 0 }
            if (isFavorite) {
                // A favorite with autoElevation on and a new season has the first FavoriteMessage
                // row's message copied into oldMessage for that series. isFavoriteSorted is raised
                // even when no message row exists.
                if (AppSettings.autoElevation) if (seasonInfo.isNew) {
                    select("FavoriteMessage")
                        .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial)
                        .exec {
                            if (moveToFirst()) {
                                val oldMessage = getString(getColumnIndex("message"))
                                this@use.update("FavoriteMessage", "oldMessage" to oldMessage)
                                    .whereArgs("idSerial = {idSerial}", "idSerial" to seasonInfo.idSerial).exec()
                            }
                        }
                    AppSettings.isFavoriteSorted = true
                }
            }
        } //поиск добавленных закладок
    }

    /**
     * With a held ad and isLoadReady false, func is deferred until the ad is dismissed or fails to
     * show. Otherwise func runs at once, and a load starts if no ad is held.
     */
    override fun runWhenReady(func: () -> Unit) {
        if (interstitialAd != null && !AppSettings.isLoadReady()) {
            interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback() {
                // A new ad is requested right after dismissal so that the next call has one ready.
                override fun onAdDismissedFullScreenContent() {
                    interstitialAd = null
                    requestInterstitialAd()
                    func()
                }

                // No new request here; the next runWhenReady starts one through
                // loadInterstitialIfNeeded.
                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    // Called when ad fails to show.
                    interstitialAd = null
                    func()
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when ad shows the full screen content.
                    AppSettings.interstitialShownMs = Calendar.getInstance().time.time
                }
            })
            interstitialAd?.show(this)
        } else {
            if (interstitialAd == null) loadInterstitialIfNeeded()
            func()
        }
    }

    /**
     * Gives PlayerCallbacks callers control of the same dialog the activity uses.
     */
    override fun showProgress() = progressDialog.showDialog()

    override fun hideProgress() = progressDialog.dismissDialog()


    /**
     * реакция на нажатие кнопки избранного
     */
    override fun onFavoriteClicked() {
        // Both lists are marked for re-sorting before the change. The dialog shown here is
        // dismissed in toggleFavorite's uiThread block.
        AppSettings.isFavoriteSorted = true
        AppSettings.isFeedSorted = true
        progressDialog.showDialog()
        if (isFavorite) toggleFavorite(false) else toggleFavorite(true) //выбор процесса удаления или добавления в избранное
    }

    override fun reloadTranslation(): Int {
        Log.i("PageFilmActivity->", "updateFilmInfoFragment")
        // Works only after setupPagerAdapter has run. The cast throws if the fragment under this
        // title does not implement StatusCodeSource.
        return (adapter.getFragmentByTitle(getString(R.string.info)) as StatusCodeSource).statusCode
    }

    override fun getPlaylistFromListUrl(): String {
        Log.i("PageFilmActivity->", "getPlaylistFromListUrl")
        // The same title lookup as reloadTranslation, here for the series tab, which must
        // implement PlaylistProvider.
        return (adapter.getFragmentByTitle(getString(R.string.series)) as PlaylistProvider).getPlaylist()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The slide animation is applied after the default back handling finishes the activity.
        Bungee.slideRight(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme has to be set before setContentView for it to apply to the inflated layout.
        if (AppSettings.themeIndex == 0) setTheme(AppSettings.selectedTheme) // передаем выбранную тему

        setContentView(R.layout.activity_page_film)
        // Read later by toggleFavorite to store the site cookie.
        pref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        progressDialog = LoadingDialog(this)
        // Back cancels the dialog but an outside touch does not. Cancelling finishes the activity,
        // so a slow load can be abandoned.
        progressDialog.setDialogCancelable(true)
        progressDialog.setDialogCanceledOnTouchOutside(false)
        progressDialog.setDialogCancelListener { finish() }
        progressDialog.showDialog()

        favoriteIcon = if (AppSettings.oldIcon) R.drawable.ic_favorite else R.drawable.ic_action_heart
        notFavoriteIcon =
            if (AppSettings.oldIcon) R.drawable.ic_not_favorite else R.drawable.ic_action_not_heart

        setSupportActionBar(findViewById(R.id.toolbar))

        // Throws if the layout's toolbar did not install an action bar.
        actionBar = supportActionBar!!

        actionBar.run {
            setDisplayHomeAsUpEnabled(true)
        }

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar!!.setNavigationOnClickListener { onBackPressed() }

        val viewPager = findViewById<ViewPager>(R.id.view_pager)

        if (AppSettings.themeIndex == 0) {
            viewPager!!.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite))
        } else viewPager!!.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))

        val bundle = intent.extras
        val gson = Gson()

        // The intent must carry the "seasonInfo" JSON built by createIntent; a missing extras
        // bundle throws here.
        seasonInfo = gson.fromJson(bundle!!.getString("seasonInfo"), SeasonInfo::class.java)
        seasonController = SeasonController(seasonInfo)

        // Default entries keep the app-name title, which the 200 branch replaces with nameFilm.
        if (!seasonInfo.isDefault) actionBar.title = seasonInfo.nameFilm

        // Clears the shared list so that URLs from a previously opened page do not remain.
        SeasonState.seasonUrls.clear()
        // Created empty here and filled by setupPagerAdapter once the load succeeds.
        adapter = ViewPagerAdapter(supportFragmentManager)

        adView = AdView(this)
        val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
        adContainer.addView(adView)
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID")
        adView.setAdSize(adSize)
        val adRequest =
            AdRequest.Builder().build() //создаем запрос к серверу для получения на него ответа с требуемым баннером
        // When isLoadReady is true, no banner is requested and the anti_pirate view is hidden.
        if (!AppSettings.isLoadReady()) { //проверяем текущего состояния готовности загрузки
            adView.loadAd(adRequest) //загружаем баннер на страницу
            adView.setAdListener( //вешаем слушатель для фона с рекламной заставкой
                object : AdListener() {
                    // On load, a hidden container is made visible and the anti_pirate text is
                    // hidden.
                    override fun onAdLoaded() {
                        super.onAdLoaded()
                        if (findViewById<FrameLayout>(R.id.ad_view_container).visibility == View.GONE) {
                            findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.anti_pirate).visibility = View.GONE
                        }
                    }
                }
            )
        } else findViewById<TextView>(R.id.anti_pirate).visibility = View.GONE
        //Запрос промежуточной рекламы
        loadInterstitialIfNeeded()

        AppHelper.showAdPlaceholder(findViewById<FrameLayout>(R.id.ad_view_container), findViewById<TextView>(R.id.anti_pirate))

        //запускаем процесс загрузки разметки
        loadSeasonInfo()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_page_film, menu)
        // Sets favoriteItem, which setFavoriteState and onOptionsItemSelected depend on. In kids
        // mode the item is hidden.
        favoriteItem = menu.findItem(R.id.action_favorite)
        if (AppSettings.kidsMode) {
            favoriteItem.isVisible = false
        }
        return true
    }

    override fun onDestroy() {
        // Releases the banner before the activity is torn down.
        adView.destroy()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Identity check against the stored item; other items, such as home, go to the superclass.
        if (item == favoriteItem) {
            onFavoriteClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The banner is paused before the activity pauses and resumed after it resumes.
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Requests an interstitial on every resume without the adLoading and null checks, so a
        // held ad is replaced when this load completes.
        requestInterstitialAd()
        adView.resume()
    }

    companion object {

        /**
         * Builds the only intent form onCreate can read, a SeasonInfo serialized with Gson.
         */
        fun createIntent(packageContext: Context, url: String, nameFilm: String?,
                         isDefault: Boolean = false, isNew: Boolean = false): Intent {
            val intent = Intent(packageContext, PageFilmActivity::class.java)
            val gson = Gson()

            // A null name becomes "Сериал".
            val fragmentLabel = nameFilm ?: "Сериал"
            val urlSegment = url.split("-")
            // Throws IndexOutOfBoundsException for a URL with no "-". "serial-1234-name" gives the
            // id "1234".
            val idSerial = urlSegment[1] //для хранения id сериала в базе, а также проверки

            val seasonInfo = SeasonInfo(
                idSerial = idSerial,
                nameFilm = fragmentLabel,
                urlSerial = url,
                isDefault = isDefault,
                isNew = isNew)
            // Parsed back with Gson in onCreate under the same "seasonInfo" key.
            intent.putExtra("seasonInfo", gson.toJson(seasonInfo))
            return intent
        }
    }
}
