/*
 * Shows RandomEpisodeFragment in the same toolbar-and-container layout as the news screen, reusing
 * EnjoyNewsBinding. Theme handling matches the news screen, and EnjoyPrefs is given the private
 * EnjoyPreferences store before a new fragment is added.
 */
package com.obvenia.xakerd.season2hit.enjoy

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import databinding.EnjoyNewsBinding
import fragments.RandomEpisodeFragment
import com.obvenia.xakerd.season2hit.prefs.EnjoyPrefs

class EnjoyRandomEpisodeActivity: AppCompatActivity() {

    protected lateinit var binding: EnjoyNewsBinding
    private lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Applied before inflation, since setTheme affects only views created after it.
        if (AppSettings.themeIndex == 0) {
            setTheme(AppSettings.selectedTheme)
        }

        binding = EnjoyNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        actionBar.title = getString(R.string.random_episode)

        pref = getSharedPreferences("EnjoyPreferences", MODE_PRIVATE)
        EnjoyPrefs.init(pref)

        val manager = supportFragmentManager
        var fragment = manager.findFragmentById(R.id.fragmentContainer)
        // Only a fresh start adds the fragment. After recreation, the FragmentManager has already
        // restored it into the container.
        if (fragment == null) {
            fragment = RandomEpisodeFragment()
            manager.beginTransaction()
                .add(R.id.fragmentContainer, fragment)
                .commit()
        }

        // Runs after setContentView and overrides the layout's container background when the black
        // theme is chosen.
        if (AppSettings.themeIndex == 1) {
            binding.container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        }
    }
}
