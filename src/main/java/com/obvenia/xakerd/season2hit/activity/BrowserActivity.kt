/*
 * Shows a fragment built from the intent's "url" extra inside the ad-hosting base activity, and
 * sets the toolbar title.
 */
package com.obvenia.xakerd.season2hit.activity

import android.os.Bundle

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R

class BrowserActivity : AdFragmentActivity() {

    private lateinit var url: String

    override fun createFragment(): Fragment {
        return BrowserFragment.newInstance(url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // This must come before super.onCreate, which calls createFragment and reads url; a
        // missing extra makes !! throw.
        url = intent.getStringExtra("url")!!
        super.onCreate(savedInstanceState)
        findViewById<Toolbar>(R.id.toolbar).setTitle("Реклама")
    }
}
