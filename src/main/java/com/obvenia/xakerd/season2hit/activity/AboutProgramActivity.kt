/*
 * Hosts an AboutFragment inside the AdFragmentActivity shell and hands it the launching intent's
 * extras, including the MenuAction ordinal that createIntent stores under "item", as fragment
 * arguments. Back presses go to the fragment first. Only when the fragment returns true are the
 * "Preferences" shared preferences reloaded into AppSettings, and then the normal back behavior
 * runs. The toolbar's up arrow takes the same back path.
 */
package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.fragment.AboutFragment
import com.obvenia.xakerd.season2hit.tv.data.MenuAction
import com.obvenia.xakerd.season2hit.prefs.AppSettings

class AboutProgramActivity : AdFragmentActivity() {

    /**
     * Assigned in createFragment, and onBackPressed reads it, so a back press depends on
     * createFragment having already run.
     */
    private lateinit var fragment: AboutFragment

    companion object {
        /**
         * Sends the enum ordinal under "item", so reordering MenuAction entries changes which item
         * an existing intent opens.
         */
        fun createIntent(ctx: Context, item: MenuAction) = Intent(ctx, AboutProgramActivity::class.java).apply { putExtra("item", item.ordinal) }
    }

    override fun createFragment(): Fragment {
        fragment = AboutFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun onBackPressed() {
        // A false result means the fragment handled the back press itself, so the activity stays
        // open and settings are not reloaded.
        if (fragment.handleBackPressed()) {
            val sPrefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            AppSettings.loadPreferences(sPrefs)

            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            goBack(it)
        }
        actionBar.title = getString(R.string.about_program)
    }

    private fun goBack(view: View) {
        onBackPressed()
    }
}
