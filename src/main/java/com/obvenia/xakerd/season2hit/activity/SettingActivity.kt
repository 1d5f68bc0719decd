package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.model.SettingItem
import j9.BaseActivity
import l9.SettingListener
import l9.TitleHost
import aa.AppSettings
import w9.AppearanceSettingsFragment
import w9.AuthoritySettingsFragment
import w9.AuthorityShSettingsFragment
import w9.AdsOffSettingsFragment
import w9.BookmarkSettingsFragment
import w9.CheckServerSettingsFragment
import w9.DataSettingsFragment
import w9.EnjoySettingsFragment
import w9.FunctionalitySettingsFragment
import w9.MainSettingsFragment
import w9.PlayerSettingsFragment
import w9.ShSuperSettingsFragment

class SettingActivity : BaseActivity(), SettingListener, TitleHost {

    /**
     * Tracks the page on screen; onBackPressed uses it to choose between leaving and returning to
     * the main list.
     */
    private lateinit var currentFragment: Fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)
        with(supportActionBar!!) {
            t(true)
            binding.toolbar.setNavigationOnClickListener { onBackPressed() }
            z(getString(R.string.text_setting))
        }
    }

    override fun createFragment(): Fragment {
        currentFragment = MainSettingsFragment()
        // The intent extras, including the "item" ordinal, are handed to the main page.
        currentFragment.d2(intent.extras)
        return currentFragment
    }

    override fun setActionBarTitle(str: String) {
        supportActionBar!!.y(str)
    }

    override fun onSettingSelected(item: SettingItem, addToBackStack: Boolean) {
        currentFragment = when(item) {
            SettingItem.APPEARANCE -> AppearanceSettingsFragment()
            SettingItem.PLAYER -> PlayerSettingsFragment()
            SettingItem.FUNCTIONALITY -> FunctionalitySettingsFragment()
            SettingItem.DATA -> DataSettingsFragment()
            SettingItem.BOOKMARK -> BookmarkSettingsFragment()
            SettingItem.AUTHORITY -> AuthoritySettingsFragment()
            SettingItem.AUTHORITY_SH -> AuthorityShSettingsFragment()
            SettingItem.ENJOY -> EnjoySettingsFragment()
            SettingItem.ADS_OFF -> AdsOffSettingsFragment()
            SettingItem.CHECK_SERVER -> CheckServerSettingsFragment()
            SettingItem.SH_SUPER -> ShSuperSettingsFragment()
            else -> currentFragment
        }
        showFragment(currentFragment, addToBackStack)
    }

    override fun onBackPressed() {
        // From the main page, or in user mode 1, settings are saved before the activity closes so
        // changes persist; any other page returns to the main list instead.
        if (currentFragment is MainSettingsFragment || AppSettings.getUserMode() == 1) {
            val sPref = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            AppSettings.saveSettings(sPref)
            super.onBackPressed()
        } else {
            currentFragment = MainSettingsFragment()
            setActionBarTitle("")
            showFragment(currentFragment)
        }
    }

    companion object {

        fun intentFor(ctx: Context, item: SettingItem): Intent {
            return Intent(ctx, SettingActivity::class.java).apply {
                // Stored as an ordinal, so reordering SettingItem constants changes which page an
                // existing intent opens.
                putExtra("item", item.ordinal)
            }
        }
    }
}
