/*
 * Hosts an AboutFragment under a toolbar with an up arrow and the about title, and passes the
 * launch extras on as the fragment's arguments. Back presses from the device or the toolbar go to
 * the fragment first. Only when the fragment agrees is AppSettings reloaded and the activity
 * closed.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.data.MenuAction

class AboutProgramActivity : AdFragmentActivity() {

    /**
     * Set in createFragment, or read from the container after a restore, so that onBackPressed
     * asks the attached instance.
     */
    private lateinit var fragment: AboutFragment

    override fun createFragment(): Fragment {
        fragment = AboutFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun onBackPressed() {
        // A false result consumes the press and keeps this screen open.
        if (fragment.handleBackPressed()) {
            AppSettings.loadPreferences(getSharedPreferences("Preferences", Context.MODE_PRIVATE))
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as AboutFragment

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        val actionBar = supportActionBar!!

        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        actionBar.title = getString(R.string.about_program)
    }

    companion object Launcher {
        fun createIntent(ctx: Context, item: MenuAction): Intent {
            val intent = Intent(ctx, AboutProgramActivity::class.java)
            // Sent as the ordinal, so the receiver must map it back through the same MenuAction
            // order; the third constant travels as 2.
            intent.putExtra("item", item.ordinal)
            return intent
        }
    }
}
