package com.obvenia.xakerd.season2hit

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

/**
 * Hosts PrimeFragment, the ads-off screen.
 */
class PrimeActivity : AdFragmentActivity() {

    override fun createFragment(): Fragment {
        return PrimeFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        actionBar.title = getString(R.string.text_ads_off)
    }

    // The fragment asks for its permissions through the activity, so the result is passed on to it.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
