/*
 * Hosts a CommentFragment inside the AdFragmentActivity shell. It sets the toolbar as the action
 * bar, titles it with the comments string, and makes its up arrow run the normal back press.
 */
package com.obvenia.xakerd.season2hit.activity

import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.ViewIds
import fragments.CommentFragment

class CommentActivity  : AdFragmentActivity() {

    override fun createFragment(): Fragment {
        return CommentFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))
        // The !! throws if no action bar is available after setSupportActionBar.
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener {
            goBack(it)
        }
        actionBar.title = getString(R.string.comments)
    }

    private fun goBack(view: View) {
        onBackPressed()
    }
}
