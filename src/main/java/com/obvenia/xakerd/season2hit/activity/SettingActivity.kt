/*
 * Hosts a SettingFragment that receives this intent's extras as its arguments and reports subtitle
 * text back through SubtitleListener. Back presses go to the fragment first. The activity finishes
 * only when the fragment allows it or AppSettings.interfaceMode is 1. Before leaving, it reloads
 * AppSettings from the "Preferences" store so that edits made on the settings screens take effect.
 */
package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.fragment.SubtitleListener
import com.obvenia.xakerd.season2hit.fragment.SettingFragment
import com.obvenia.xakerd.season2hit.model.SettingItem
import com.obvenia.xakerd.season2hit.prefs.AppSettings

class SettingActivity : AdFragmentActivity(), SubtitleListener {

    /**
     * Set only in createFragment; onBackPressed casts it to SettingFragment, so it must be
     * assigned before any back press.
     */
    private lateinit var currentFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        with(supportActionBar!!) {
            setDisplayHomeAsUpEnabled(true)
            findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
            title = getString(R.string.text_setting)
        }
    }

    override fun createFragment(): Fragment {
        currentFragment = SettingFragment()
        // The intent extras, including the "item" ordinal, are handed to the main page.
        // SettingFragment reads it as a SettingsSection, whose first eight entries match SettingItem's.
        currentFragment.arguments = intent.extras
        return currentFragment
    }

    override fun onSubtitleChanged(series: String) {
        supportActionBar!!.subtitle = series
    }

    override fun onBackPressed() {
        // When the fragment returns false and interfaceMode is not 1, the press is consumed and
        // the activity stays open.
        if ((currentFragment as SettingFragment).onBackPressed() || AppSettings.interfaceMode == 1) {
            val sPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            // Reloading here refreshes the in-memory AppSettings from stored preferences before
            // the previous screen resumes.
            AppSettings.loadPreferences(sPref)
            super.onBackPressed()
        }
    }

    companion object {

        fun intentFor(ctx: Context, item: SettingItem): Intent {
            return Intent(ctx, SettingActivity::class.java).apply {
                // Stores the ordinal, so reordering SettingItem entries changes which section
                // opens.
                putExtra("item", item.ordinal)
            }
        }
    }
}
