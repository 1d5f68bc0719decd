package com.obvenia.xakerd.season2hit.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import base.SingleFragmentActivity
import com.obvenia.xakerd.season2hit.R
import fragments.CommentFragment

class CommentActivity  : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return CommentFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout toolbar becomes the action bar. Its navigation icon acts like the system back
        // key.
        setSupportActionBar(layoutBinding().toolbar)
        val actionBar = supportActionBar!!
        actionBar.t(true)
        // Routes toolbar navigation to onBackPressed, so it closes the activity exactly as back
        // does.
        layoutBinding().toolbar.setNavigationOnClickListener {
            goBack(it)
        }
        actionBar.z(getString(R.string.comments))
    }

    private fun goBack(view: View) {
        onBackPressed()
    }
}
