/*
 * Shows a ServerListFragment under a toolbar titled with the check server string. Its up arrow
 * goes through onBackPressed, like the device back key.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds

class CheckServerActivity : AdFragmentActivity() {

    override fun createFragment(): Fragment {
        return ServerListFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        // The action bar is non-null only because setSupportActionBar ran just above; reading it
        // before that call would throw.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        actionBar.title = getString(R.string.check_server)
    }
}
