package com.obvenia.xakerd.season2hit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.TvActivity

/**
 * The launcher: reads the settings and opens the TV screen for a test build or interface mode 1,
 * else the phone screen, handing on the link it was started with.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppSettings.loadPreferences(getSharedPreferences("Preferences", Context.MODE_PRIVATE), true)
        val target = if (AppSettings.isTestBuild || AppSettings.interfaceMode == 1) TvActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, target).setData(intent.data))
        finish()
    }
}
