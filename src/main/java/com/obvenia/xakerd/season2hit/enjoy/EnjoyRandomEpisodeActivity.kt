package com.obvenia.xakerd.season2hit.enjoy

import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvenia.xakerd.season2hit.R
import databinding.EnjoyNewsBinding
import fragments.RandomEpisodeFragment
import prefs.EnjoyPrefs
import settings.AppSettings

class EnjoyRandomEpisodeActivity: AppCompatActivity() {
    companion object IntentFactory

    protected lateinit var binding: EnjoyNewsBinding
    private lateinit var pref: SharedPreferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (AppSettings.themeMode == 0) {
            setTheme(AppSettings.themeResId)
        }

        // This screen reuses the news layout, with its toolbar and fragmentContainer.
        binding = EnjoyNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar!!
        actionBar.t(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        actionBar.z(getString(R.string.random_episode))

        // EnjoyPrefs is initialized with this private preferences file before the fragment is
        // added.
        pref = getSharedPreferences("EnjoyPreferences", MODE_PRIVATE)
        EnjoyPrefs.init(pref)

        val manager = supportFragmentManager
        var fragment = manager.findFragmentById(R.id.fragmentContainer)
        // After recreation the existing fragment is reused instead of adding another
        // RandomEpisodeFragment.
        if (fragment == null) {
            fragment = RandomEpisodeFragment()
            manager.n()
                .b(R.id.fragmentContainer, fragment)
                .i()
        }

        // Theme mode 1 paints the container black rather than applying a theme resource.
        if (AppSettings.themeMode == 1) {
            binding.container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        }
    }
}
