/*
 * Shows search results in a ListVideoFragment built from the intent's required "query" and
 * optional "url". The base class asks createFragment for the content, and onCreate sets the
 * toolbar title to the query and makes navigation go back. intentFor is the matching way to build
 * the intent.
 */
package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.ViewIds
import com.obvenia.xakerd.season2hit.fragment.ListVideoFragment

class SearchActivity : AdFragmentActivity() {

    override fun createFragment(): Fragment {
        val url: String?
        val query = intent.extras!!.getString("query")
        // When no "url" extra exists, the fragment gets null.
        url = if (intent.hasExtra("url")) {
            intent.extras!!.getString("url")
        } else {
            null
        }
        return ListVideoFragment.newSearchInstance(query!!, url)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        with(supportActionBar!!) {
            setDisplayHomeAsUpEnabled(true)
            findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
            title = "Поиск: ${intent.extras!!.getString("query")}"
        }
    }

    companion object {

        fun intentFor(context: Context, query: String, url: String?): Intent {
            return Intent(context, SearchActivity::class.java).apply {
                putExtra("query", query)
                // A null url is not stored, so hasExtra("url") is false and createFragment passes
                // null.
                url?.let { putExtra("url", url) }
            }
        }
    }
}
