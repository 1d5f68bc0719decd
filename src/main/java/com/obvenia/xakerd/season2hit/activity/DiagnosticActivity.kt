package com.obvenia.xakerd.season2hit.activity

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import base.SingleFragmentActivity
import com.obvenia.xakerd.season2hit.R
import fragments.DiagnosticFragment

class DiagnosticActivity : SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        return DiagnosticFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout toolbar becomes the action bar, titled with the diagnostic string.
        setSupportActionBar(layoutBinding().toolbar)
        val actionBar = supportActionBar!!
        actionBar.t(true)
        // Toolbar navigation calls onBackPressed, so the icon and the system back key behave the
        // same.
        layoutBinding().toolbar.setNavigationOnClickListener {
            goBack(it)
        }
        actionBar.z(getString(R.string.diagnostic))
    }

    private fun goBack(view: View) {
        onBackPressed()
    }
}
