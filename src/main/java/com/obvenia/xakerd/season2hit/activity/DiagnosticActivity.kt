/*
 * Hosts a ServerListFragment inside the AdFragmentActivity shell and sets the toolbar as the
 * action bar, titled with the diagnostic string.
 */
package com.obvenia.xakerd.season2hit.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.fragment.ServerListFragment

class DiagnosticActivity : AdFragmentActivity() {

    override fun createFragment(): Fragment {
        return ServerListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            goBack(it)
        }
        actionBar.title = getString(R.string.diagnostic)
    }

    /**
     * Makes the toolbar's up arrow behave exactly like the system back button, so any back
     * handling in onBackPressed also applies to it.
     */
    private fun goBack(view: View) {
        onBackPressed()
    }
}
