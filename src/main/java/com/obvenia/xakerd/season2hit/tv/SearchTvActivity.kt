/*
 * Hosts a SearchResultsFragment in a leanback-themed screen and passes the Launcher's is_movie
 * extra to it as fragment arguments. The theme comes from AppSettings and is set before
 * setContentView so the layout inflates with it.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings

class SearchTvActivity : AppCompatActivity() {

    companion object {

        val LAUNCHER = Launcher()
    }

    class Launcher {

        fun createIntent(
            ctx: Context,
            isMovie: Boolean
        ): Intent {
            val intent = Intent(ctx, SearchTvActivity::class.java)
            intent.putExtra("is_movie", isMovie)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // themeIndex 0 uses the selected leanback theme; any other value uses the black leanback
        // theme.
        if (AppSettings.themeIndex == 0)
            setTheme(AppSettings.selectedLeanbackTheme)
        else
            setTheme(R.style.AppThemeBlackLeanback)

        setContentView(R.layout.activity_tv)

        val fragmentManager = supportFragmentManager
        val currentFragment = fragmentManager.findFragmentById(R.id.fragmentContainer)
        // After recreation the fragment manager restores the old fragment, so a new one is added
        // only to an empty container.
        if (currentFragment == null) {
            val newFragment = SearchResultsFragment()
            newFragment.arguments = intent.extras
            fragmentManager.beginTransaction()
                .add(R.id.fragmentContainer, newFragment)
                .commit()
        }
    }
}
