package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import base.SingleFragmentActivity
import com.obvenia.xakerd.season2hit.R
import fragments.AboutFragment
import listener.ClickNotifier
import model.AboutItem
import settings.AppSettings

class AboutProgramActivity : SingleFragmentActivity(), ClickNotifier.OnClickedListener {

    private lateinit var fragment: AboutFragment

    companion object {
        /**
         * Sends the enum ordinal under "item", so reordering AboutItem entries changes which item
         * an existing intent opens.
         */
        fun createIntent(ctx: Context, item: AboutItem) = Intent(ctx, AboutProgramActivity::class.java).apply { putExtra("item", item.ordinal) }
    }

    override fun createFragment(): Fragment {
        fragment = AboutFragment()
        // The fragment gets all intent extras, including "item", as its arguments.
        fragment.arguments = intent.extras
        return fragment
    }

    override fun clicked() {
        fragment.clicked()
    }

    override fun onBackPressed() {
        // Back is ignored while the fragment says it cannot go back. Settings are saved only when
        // the activity is really left.
        if (fragment.canGoBack()) {
            val sPrefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            AppSettings.saveSettings(sPrefs)

            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(layoutBinding().toolbar)
        val actionBar = supportActionBar!!
        actionBar.t(true)
        // Toolbar navigation goes through onBackPressed, so it follows the same rule as the system
        // back key.
        layoutBinding().toolbar.setNavigationOnClickListener {
            goBack(it)
        }
        actionBar.z(getString(R.string.about_program))
    }

    private fun goBack(view: View) {
        onBackPressed()
    }
}
