package com.obvenia.xakerd.season2hit.enjoy

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.obvenia.xakerd.season2hit.R
import databinding.EnjoyNewsBinding
import fragments.NewsFragment
import settings.AppSettings

class EnjoyNewsActivity: AppCompatActivity()  {
    companion object IntentFactory

    protected lateinit var binding: EnjoyNewsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme must be set before inflating the binding so the views pick it up.
        if (AppSettings.themeMode == 0) {
            setTheme(AppSettings.themeResId)
        }

        binding = EnjoyNewsBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        val actionBar = supportActionBar!!
        actionBar.t(true)
        binding.toolbar.setNavigationOnClickListener { onBackPressed() }
        actionBar.z(getString(R.string.news))

        val manager = supportFragmentManager
        var fragment = manager.findFragmentById(R.id.fragmentContainer)
        // After recreation the existing fragment is reused, so no second NewsFragment is stacked.
        if (fragment == null) {
            fragment = NewsFragment()
            manager.n()
                .b(R.id.fragmentContainer, fragment)
                .i()
        }

        // Theme mode 1 paints the container black instead of applying a theme resource.
        if (AppSettings.themeMode == 1) {
            binding.container.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlack))
        }
    }
}
