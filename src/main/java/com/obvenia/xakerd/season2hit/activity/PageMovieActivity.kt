/*
 * Shows one movie in a two-tab pager with a banner ad and a favorite toggle, all built from a JSON
 * string passed in the launching intent. onCreate parses the id and titles, loads the ad, reads
 * the favorite status from the database and only then builds the pager, because tab order can
 * depend on that status. The isFavorite flag is shared by pager setup, the options menu and both
 * toggle paths, and updateFavorite keeps the database row, the flag and the menu icon in step.
 * onPrimaryAction records the movie in the history table, and the lifecycle callbacks forward
 * pause, resume and destroy to the ad view.
 */
package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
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

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.tabs.TabLayout
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.adapter.ViewPagerAdapter
import com.obvenia.xakerd.season2hit.database
import com.obvenia.xakerd.season2hit.fragment.MovieInfoFragment
import com.obvenia.xakerd.season2hit.fragment.MovieUrlFragment
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.obvenia.xakerd.season2hit.util.LoadingDialog

import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.json.JSONObject
import spencerstudios.com.bungeelib.Bungee

class PageMovieActivity : BaseAdActivity(), ActionListener {

    private lateinit var preferences: SharedPreferences
    private lateinit var actionBar: ActionBar
    private lateinit var adapter: ViewPagerAdapter
    private lateinit var progressDialog: LoadingDialog
    private lateinit var movieData: String
    private lateinit var favoriteItem: MenuItem
    private lateinit var origName: String
    private lateinit var ruTitle: String
    private lateinit var adView: AdView
    private var isFavorite: Boolean = false
    private var movieId: Int = 0
    private var favoriteIconOn: Int = 0
    private var favoriteIconOff: Int = 0


    /**
     * Adding inserts a row with translateId 0 and the raw JSON, removing deletes every row for
     * this movieId; callers show the loading dialog first and this method dismisses it.
     */
    private fun updateFavorite(isFav: Boolean) {
        database.use {
            if (isFav) {
                insert(
                    "FavoriteMovie",
                    "movieId" to movieId,
                    "translateId" to 0,
                    "data" to movieData,
                    "name" to ruTitle,
                    "original_name" to origName
                )
            } else {
                delete("FavoriteMovie", "movieId = $movieId")
            }
        }
        updateFavoriteIcon(isFav)
        val message = if (isFav) getString(R.string.added_to_favorite) else getString(R.string.delete_from_favorite)
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        progressDialog.dismissDialog()
    }

    /**
     * Needs favoriteItem, which is only assigned in onCreateOptionsMenu.
     */
    private fun updateFavoriteIcon(isFav: Boolean) {
        isFavorite = isFav
        if (isFav) {
            favoriteItem.setIcon(favoriteIconOn)
        } else {
            favoriteItem.setIcon(favoriteIconOff)
        }
    }

    private fun setupPager(viewPager: ViewPager) {
        val infoFragment = MovieInfoFragment.Factory.create(movieData)
        val mainFragment = MovieUrlFragment.newInstance(movieData)
        // The look tab is added first, so inserting info at 0 puts it before look and inserting at
        // 1 puts it after.
        adapter.addFragment(mainFragment, getString(R.string.look))
        // With fast access on, a favorite opens with the info tab second
        val position = if (AppSettings.isFastAccess() && isFavorite) {
            1
        } else {
            0
        }
        adapter.insertFragment(position, infoFragment, getString(R.string.info))
        viewPager.adapter = adapter
    }

    private fun checkFavorite() {
        database.use {
            // Any number of matching rows above zero counts as favorite.
            select("FavoriteMovie").whereArgs("movieId = $movieId").exec {
                isFavorite = count > 0
            }
        }
    }

    override fun onPrimaryAction() {
        database.use {
            // Existing rows for this id are removed and a fresh one is inserted in the same
            // callback, whatever the count, leaving a single history row for the movie.
            select("HistoryMovie").whereArgs("movieId=$movieId").exec {
                if (count > 0) {
                    delete("HistoryMovie", "movieId = $movieId")
                }
                insert(
                    "HistoryMovie",
                    "movieId" to movieId,
                    "translateId" to 0,
                    "data" to movieData,
                    "name" to ruTitle,
                    "original_name" to origName
                )
            }
        }
        AppSettings.isMovieHistorySorted = true
    }

    /**
     * Flips the current state, so a favorite is removed and any other movie is added.
     */
    override fun onSecondaryAction() {
        AppSettings.isMovieFavoriteSorted = true
        progressDialog.showDialog()
        if (isFavorite) {
            updateFavorite(false)
        } else {
            updateFavorite(true)
        }
    }

    /**
     * The slide animation runs after the system handles back, so it applies to the exit.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Bungee.slideRight(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme must be set before setContentView so the inflated views use it.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }
        setContentView(R.layout.activity_page_film)
        preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)

        progressDialog = LoadingDialog(this)
        progressDialog.setDialogCancelable(true)
        progressDialog.setDialogCanceledOnTouchOutside(false)
        // Cancelling the loading dialog closes the whole page.
        progressDialog.setDialogCancelListener { finish() }
        // This dialog stays up through setup and is dismissed at the end of onCreate.
        progressDialog.showDialog()

        // Each icon pair comes from the oldIcon setting, chosen once per creation.
        favoriteIconOn = if (AppSettings.oldIcon) {
            R.drawable.ic_favorite
        } else {
            R.drawable.ic_action_heart
        }
        favoriteIconOff = if (AppSettings.oldIcon) {
            R.drawable.ic_not_favorite
        } else {
            R.drawable.ic_action_not_heart
        }

        setSupportActionBar(findViewById(ViewIds.toolbar))
        // setSupportActionBar just above makes the support action bar present, so the non-null
        // assertion holds.
        actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        if (AppSettings.themeIndex == 0) {
            findViewById<ViewPager>(R.id.view_pager).setBackgroundColor(ContextCompat.getColor(this,
                R.color.colorWhite
            ))
        } else {
            findViewById<ViewPager>(R.id.view_pager).setBackgroundColor(ContextCompat.getColor(this,
                R.color.colorBlack
            ))
        }

        // The extra named movie_data must hold JSON with id, orig_title and ru_title; a missing
        // extra throws on the assertion and a missing key throws a JSONException.
        movieData = intent.extras!!.getString("movie_data")!!
        val movieJson = JSONObject(movieData)
        movieId = movieJson.getInt("id")
        origName = movieJson.getString("orig_title")
        ruTitle = movieJson.getString("ru_title")
        actionBar.title = ruTitle

        adapter = ViewPagerAdapter(supportFragmentManager)

        adView = AdView(this)
        val adContainer = findViewById<FrameLayout>(R.id.ad_view_container)
        adContainer.addView(adView)
        adView.adUnitId = "YOUR_AD_UNIT_ID"
        // Read after the container is in the layout but before it is measured, so the getter falls
        // back to the screen width.
        adView.adSize = adSize
        val adRequest = AdRequest.Builder().build()
        // The ad loads only when isLoadReady() is false; otherwise the anti_pirate text is hidden
        // at once.
        if (!AppSettings.isLoadReady()) {
            adView.loadAd(adRequest)
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    // On a loaded ad a hidden container is shown and the anti_pirate text hidden,
                    // and an already visible container is left as is.
                    if (findViewById<FrameLayout>(R.id.ad_view_container).visibility == View.GONE) {
                        findViewById<FrameLayout>(R.id.ad_view_container).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.anti_pirate).visibility = View.GONE
                    }
                }
            }
        } else {
            findViewById<TextView>(R.id.anti_pirate).visibility = View.GONE
        }
        AppHelper.showAdPlaceholder(
            findViewById(
                R.id.ad_view_container
            ), findViewById(R.id.anti_pirate)
        )

        // checkFavorite must run before setupPager, because the info tab position reads
        // isFavorite.
        checkFavorite()
        setupPager(findViewById(R.id.view_pager))
        findViewById<TabLayout>(ViewIds.tabs).setupWithViewPager(findViewById(R.id.view_pager))
        progressDialog.dismissDialog()
    }

    override fun onPause() {
        // The ad pauses before the activity does and resumes after it, so it is active only
        // between those calls.
        adView.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        adView.resume()
    }

    override fun onDestroy() {
        // The ad view is released before the activity is torn down.
        adView.destroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_page_film, menu)
        favoriteItem = menu.findItem(R.id.action_favorite)
        // Brings the icon in line with the isFavorite value read in onCreate.
        updateFavoriteIcon(isFavorite)
        // In kids mode the item is hidden, so only onSecondaryAction can toggle the favorite.
        if (AppSettings.kidsMode) {
            favoriteItem.isVisible = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the favorite item is handled here, with the same toggle as onSecondaryAction.
        when (item) {
            favoriteItem -> {
                AppSettings.isMovieFavoriteSorted = true
                progressDialog.showDialog()
                if (isFavorite) {
                    updateFavorite(false)
                } else {
                    updateFavorite(true)
                }
            }
        }
        // Every item, the favorite included, is still passed on to the superclass.
        return super.onOptionsItemSelected(item)
    }

    companion object {

        /**
         * Builds the intent this activity reads in onCreate; data must be the movie JSON described
         * there.
         */
        fun createIntent(packageContext: Context, data: String): Intent {
            return Intent(packageContext, PageMovieActivity::class.java).apply {
                putExtra("movie_data", data)
            }
        }
    }
}
