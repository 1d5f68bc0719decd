/*
 * Builds the phone main screen as a tab pager and acts as host for its fragments through
 * ListCallbacks and MainActivityController. onCreate sets up an empty pager. showTabs fills it
 * from the tab settings plus three fixed pages, either once the server check answers or at once
 * when offline. The search calls rebuild the page list to swap in a single results page.
 * runWhenReady puts a held interstitial ad in front of an action and loads the next ad after each
 * one is dismissed.
 */
package com.obvenia.xakerd.season2hit

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.obvenia.xakerd.season2hit.adapter.ViewPagerAdapter
import com.obvenia.xakerd.season2hit.controller.ItemCheckListener
import com.obvenia.xakerd.season2hit.fragment.AdvancedSearchFragment
import com.obvenia.xakerd.season2hit.fragment.FavoriteMovieFragment
import com.obvenia.xakerd.season2hit.fragment.FindMovieFragment
import com.obvenia.xakerd.season2hit.fragment.ListVideoFragment
import com.obvenia.xakerd.season2hit.fragment.MovieListFragment
import com.obvenia.xakerd.season2hit.fragment.OfflineVideoFragment
import com.obvenia.xakerd.season2hit.fragment.SavedVideoFragment
import com.obvenia.xakerd.season2hit.fragment.WatchNowVideoFragment
import com.obvenia.xakerd.season2hit.fragment.FavoriteVideoFragment
import com.obvenia.xakerd.season2hit.fragment.HistoryVideoFragment
import com.obvenia.xakerd.season2hit.model.MainTabData
import com.obvenia.xakerd.season2hit.model.ViewPagerFragmentData
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog

/**
 * The phone main screen: one tab for each of the four tab settings (index as in R.array.tab_item),
 * then extended search, movie history and downloads; search results open in a last tab.
 */
class MainActivity : AppCompatActivity(), ListCallbacks, MainActivityController {
    companion object {
        init {
            // The phone lists call the native getUrlFromC as well.
            System.loadLibrary("native-lib")
        }

        /**
         * Keys are tab setting values, which also index R.array.tab_item for the titles; 4 has no
         * entry, so a setting of 4 gives no tab.
         */
        private val TAB_PAGES = mapOf(
            0 to ViewPagerFragmentData.UPDATE, 1 to ViewPagerFragmentData.FAVORITE,
            2 to ViewPagerFragmentData.HISTORY, 3 to ViewPagerFragmentData.SEE_LATER,
            5 to ViewPagerFragmentData.MOVIE, 6 to ViewPagerFragmentData.MOVIE_FAVORITE,
            7 to ViewPagerFragmentData.WATCH_NOW
        )
    }

    private lateinit var pagerAdapter: ViewPagerAdapter
    private lateinit var viewPager: ViewPager
    private lateinit var progressDialog: LoadingDialog
    /**
     * Holds a loaded ad that has not been shown yet. It is null while loading, after a load
     * failure, and once the ad has been shown.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so that it applies to the views inflated below.
        setTheme(AppSettings.selectedTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(ViewIds.toolbar))
        progressDialog = LoadingDialog(this)
        pagerAdapter = ViewPagerAdapter(supportFragmentManager)
        viewPager = findViewById(ViewIds.viewPager)
        viewPager.adapter = pagerAdapter
        findViewById<TabLayout>(ViewIds.tabs).setupWithViewPager(viewPager)

        // The lists read the site host, so they are made once the update check has chosen it
        if (AppHelper.isNetworkAvailable(this)) {
            // The callback runs showTabs in every case; a url of "block" leaves the current server
            // as it is instead of storing it.
            AppHelper.loadSourceAsync(this, getSharedPreferences("Preferences", Context.MODE_PRIVATE), updateUI = { url ->
                if (url != "block") AppSettings.currentServer = url
                showTabs()
            })
        } else {
            Toast.makeText(this, R.string.join_in_network, Toast.LENGTH_SHORT).show()
            showTabs()
        }
        // When loading is marked ready no ad is fetched, and runWhenReady skips the ad on the same
        // check.
        if (!AppSettings.isLoadReady()) loadInterstitial()
    }

    private fun showTabs() {
        val names = resources.getStringArray(R.array.tab_item)
        // Duplicates keep their first position and values without a page are dropped. For example,
        // settings 0, 0, 4, 5 become 0, 5, which gives UPDATE and MOVIE titled names[0] and
        // names[5], ahead of the fixed pages.
        val tabs = listOf(AppSettings.tabOne, AppSettings.tabTwo, AppSettings.tabThree, AppSettings.tabFour)
            .distinct().filter { it in TAB_PAGES }
        val tabData = MainTabData(
            tabs.map { TAB_PAGES.getValue(it) } + listOf(
                ViewPagerFragmentData.ADVANCED_SEARCH, ViewPagerFragmentData.MOVIE_HISTORY, ViewPagerFragmentData.OFFLINE
            ),
            tabs.map { names[it] } + resources.getStringArray(R.array.main_fixed_tabs)
        )
        for (i in 0 until tabData.size()) {
            pagerAdapter.addFragment(createPage(tabData.listFragmentData[i]), tabData.listTitle[i])
        }
        pagerAdapter.notifyDataSetChanged()
    }

    /**
     * MOVIE_FAVORITE and MOVIE_HISTORY share FavoriteMovieFragment with argument 0 or 1; else
     * covers ADVANCED_SEARCH and any other value.
     */
    private fun createPage(page: ViewPagerFragmentData): Fragment = when (page) {
        ViewPagerFragmentData.UPDATE -> ListVideoFragment.newInstance()
        ViewPagerFragmentData.FAVORITE -> FavoriteVideoFragment()
        ViewPagerFragmentData.HISTORY -> HistoryVideoFragment()
        ViewPagerFragmentData.SEE_LATER -> SavedVideoFragment()
        ViewPagerFragmentData.WATCH_NOW -> WatchNowVideoFragment()
        ViewPagerFragmentData.MOVIE -> MovieListFragment.create()
        ViewPagerFragmentData.MOVIE_FAVORITE -> FavoriteMovieFragment.newInstance(0)
        ViewPagerFragmentData.MOVIE_HISTORY -> FavoriteMovieFragment.newInstance(1)
        ViewPagerFragmentData.OFFLINE -> OfflineVideoFragment()
        else -> AdvancedSearchFragment()
    }

    // Replaces the results tab (if any) by the given page and shows it; null only drops it
    private fun showResults(results: Fragment?) {
        val title = getString(R.string.search_results)
        // Pages are copied as fragment and title pairs before clearFragments empties the adapter.
        // They are re-added in order, leaving out every page titled search_results, so a regular
        // tab with that same title would be dropped too.
        val pages = (0 until pagerAdapter.count).map { pagerAdapter.getItem(it) to pagerAdapter.getPageTitle(it).toString() }
        pagerAdapter.clearFragments()
        pages.filter { it.second != title }.forEach { pagerAdapter.addFragment(it.first, it.second) }
        if (results != null) pagerAdapter.addFragment(results, title)
        pagerAdapter.notifyDataSetChanged()
        // Example: five pages plus an old results page leave five kept pages and put the new
        // results at index 5, which becomes the current page.
        if (results != null) viewPager.currentItem = pagerAdapter.count - 1
    }

    override fun showFilterResults(names: ArrayList<String>, values: ArrayList<String>) =
        showResults(ListVideoFragment.newFilterInstance(names, values))

    override fun showMovieResults(genreId: Int, sort: String) = showResults(FindMovieFragment.create(genreId, sort))

    // A switch between series and movies makes the open results stale
    override fun onSearchModeChanged(isMovieMode: Boolean) = showResults(null)

    // A list calls showProgress when its work starts (the wait dialog covers it) and hideProgress
    // when the work is done
    override fun showProgress() = progressDialog.showDialog()

    override fun hideProgress() = progressDialog.dismissDialog()

    /**
     * Every attached fragment that implements ItemCheckListener is told, including the one that
     * made the change; fragments not created yet receive nothing.
     */
    override fun onFavoriteChanged(idSerial: String, isFavorite: Boolean) {
        supportFragmentManager.fragments.filterIsInstance<ItemCheckListener>().forEach { it.onItemChecked(idSerial, isFavorite) }
    }

    /**
     * Loading is asynchronous, so until onAdLoaded runs interstitialAd stays null and runWhenReady
     * runs actions without an ad.
     */
    private fun loadInterstitial() {
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    interstitialAd = null
                }
            })
    }

    // As on the series page: a held interstitial is shown first unless loading is marked ready
    override fun runWhenReady(action: () -> Unit) {
        // The property is read into a local so that the null check and the show below use the same
        // ad.
        val ad = interstitialAd
        if (ad == null || AppSettings.isLoadReady()) {
            action()
            return
        }
        ad.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Clearing the field keeps a shown ad from being shown twice, and a new ad is then
                // requested for the next action.
                interstitialAd = null
                loadInterstitial()
                action()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                // After a failed show the action still runs, but no new ad is requested, so later
                // actions run without an ad until onCreate runs again.
                interstitialAd = null
                action()
            }
        })
        ad.show(this)
    }
}
