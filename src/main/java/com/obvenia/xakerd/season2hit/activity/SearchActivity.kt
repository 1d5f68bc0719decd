package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.fragment.ListVideoFragment
import j9.BaseActivity
import l9.FragmentCallback

class SearchActivity : BaseActivity(), FragmentCallback {

    override fun createFragment(): Fragment {
        val url: String?
        val query = intent.extras!!.getString("query")
        // intentFor adds "url" only when it is non-null, so an absent extra means no url.
        url = if (intent.hasExtra("url")) {
            intent.extras!!.getString("url")
        } else {
            null
        }
        return ListVideoFragment.newInstance(query!!, url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(binding.toolbar)

        with(supportActionBar!!) {
            t(true)
            binding.toolbar.setNavigationOnClickListener { onBackPressed() }
            z("Поиск: ${intent.extras!!.getString("query")}")
        }
    }

    override fun onSerialClick(idSerial: String, async: Boolean) {
        // Clicks go to the topmost fragment; if it is not a FragmentCallback, the click is
        // dropped.
        val f = supportFragmentManager.fragments?.lastOrNull()
        if (f is FragmentCallback) {
            f.onSerialClick(idSerial, async)
        }
    }

    companion object {

        fun intentFor(context: Context, query: String, url: String?): Intent {
            return Intent(context, SearchActivity::class.java).apply {
                putExtra("query", query)
                url?.let { putExtra("url", url) }
            }
        }
    }
}
