/*
 * Hosts NewsFragment under a toolbar whose up arrow acts as back. It applies the theme choice from
 * AppSettings: themeIndex 0 sets the selected theme before inflation, and themeIndex 1 paints the
 * container black.
 */
package com.obvenia.xakerd.season2hit.enjoy

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import databinding.EnjoyNewsBinding
import fragments.NewsFragment

class EnjoyNewsActivity: AppCompatActivity()  {

    protected lateinit var binding: EnjoyNewsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before inflation so the views pick up the theme.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }

        binding = EnjoyNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        actionBar.title = getString(R.string.news)

        val manager = supportFragmentManager
        var fragment = manager.findFragmentById(R.id.fragmentContainer)
        // A fragment already in the container means the activity was recreated and the
        // FragmentManager restored it, so adding another would stack a duplicate.
        if (fragment == null) {
            fragment = NewsFragment()
            manager.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()
        }

        if (AppSettings.themeIndex == 1) {
            binding.container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        }
    }
}
