/*
 * Hosts a SettingFragment for the section in the launch extras, with a fixed toolbar title and a
 * subtitle set through onSubtitleChanged. Back presses from the device or the toolbar are offered
 * to the fragment first. Only when the fragment returns true is AppSettings reloaded from the
 * "Preferences" file and the activity closed.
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
import com.obvenia.xakerd.season2hit.tv.data.SettingsSection

class SettingActivity : AdFragmentActivity(), SubtitleListener {

    override fun onSubtitleChanged(subtitle: String) {
        // This needs the action bar installed in onCreate; a call made before that throws on the
        // !!.
        supportActionBar!!.subtitle = subtitle
    }

    private lateinit var fragment: SettingFragment

    override fun createFragment(): Fragment {
        fragment = SettingFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun onBackPressed() {
        if (fragment.onBackPressed()) {
            AppSettings.loadPreferences(getSharedPreferences("Preferences", Context.MODE_PRIVATE))
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After a restore, the field is read again from the container so that it points at the
        // attached fragment.
        if (savedInstanceState != null) fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as SettingFragment
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        actionBar.title = getString(R.string.text_setting)
    }

    companion object Launcher {
        fun createIntent(ctx: Context, item: SettingsSection): Intent {
            val intent = Intent(ctx, SettingActivity::class.java)
            // The section travels as its ordinal; the first SettingsSection constant is sent as 0.
            intent.putExtra("item", item.ordinal)
            return intent
        }
    }
}
