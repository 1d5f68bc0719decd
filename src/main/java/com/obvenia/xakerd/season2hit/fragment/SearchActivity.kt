/*
 * Opens a video list in search mode for the query carried in the launch intent. The list can
 * optionally be limited to a path given as the "url" extra. The toolbar title shows the query
 * after a fixed prefix.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.obvenia.xakerd.season2hit.AdFragmentActivity
import com.obvenia.xakerd.season2hit.ViewIds

class SearchActivity : AdFragmentActivity() {

    override fun createFragment(): Fragment {
        // The query is required: with no extras or no "query" key, the !! throws while the
        // fragment is being created.
        val query = intent.extras!!.getString("query")!!
        val path = if (intent.hasExtra("url")) intent.extras!!.getString("url") else null
        return ListVideoFragment.newSearchInstance(query, path)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setSupportActionBar(findViewById<Toolbar>(ViewIds.toolbar))

        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        actionBar.title = "Поиск: ${intent.extras!!.getString("query")}"
    }

    companion object Launcher {
        fun createIntent(context: Context, query: String, path: String?): Intent {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("query", query)
            // Leaving the extra out for a null path lets createFragment use hasExtra to pass null
            // on.
            if (path != null) intent.putExtra("url", path)
            return intent
        }
    }
}
