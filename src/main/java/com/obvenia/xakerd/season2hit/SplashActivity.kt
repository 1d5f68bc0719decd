package com.obvenia.xakerd.season2hit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.obvenia.xakerd.season2hit.drive.LocalDriveActivity
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.tv.TvActivity

/**
 * The launcher: reads the settings and opens the TV screen for a test build or interface mode 1,
 * else the phone screen, handing on the link it was started with. The first start asks for the
 * interface, and with a backup on exit (auto_sync 1 or 2) the local copy screen comes first.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        AppSettings.loadPreferences(preferences, true)
        val target = when {
            !preferences.contains("interface_mode") -> ChangeInterfaceActivity::class.java
            AppSettings.autoSyncMode == 1 || AppSettings.autoSyncMode == 2 -> LocalDriveActivity::class.java
            AppSettings.isTestBuild || AppSettings.interfaceMode == 1 -> TvActivity::class.java
            else -> MainActivity::class.java
        }
        // Mode 1 asks whether to restore the newest local copy; mode 2 ("without question") goes on.
        startActivity(Intent(this, target).setData(intent.data)
            .putExtra("ask_pre_auto_sync_extra", AppSettings.autoSyncMode == 1))
        finish()
    }
}
