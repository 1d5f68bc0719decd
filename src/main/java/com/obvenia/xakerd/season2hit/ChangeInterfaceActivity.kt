/*
 * Full-screen picker for the interface mode. Tapping the first option saves interface_mode 0, and
 * the second saves 1. The whole process is then restarted at SplashActivity, so the new mode is
 * read from a fresh start.
 */
package com.obvenia.xakerd.season2hit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.jakewharton.processphoenix.ProcessPhoenix
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ChangeInterfaceActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.change_interface_fragment)

        val preferences = getSharedPreferences("Preferences", Context.MODE_PRIVATE)
        // The first option gets initial focus, so it is selected before any tap.
        findViewById<LinearLayout>(R.id.firstModeLayout).requestFocus()

        findViewById<LinearLayout>(R.id.firstModeLayout).setOnClickListener {
            doAsync {
                // commit() writes synchronously, which is why it runs inside doAsync. The restart
                // on the UI thread only happens after the value is stored, so the new process
                // reads it.
                preferences.edit().putInt("interface_mode",0).commit()
                uiThread {
                    // triggerRebirth ends the current process and launches SplashActivity in a new
                    // one.
                    ProcessPhoenix.triggerRebirth(this@ChangeInterfaceActivity,Intent(this@ChangeInterfaceActivity,SplashActivity::class.java))
                }
            }
        }

        findViewById<LinearLayout>(R.id.secondModeLayout).setOnClickListener {
            doAsync {
                preferences.edit().putInt("interface_mode",1).commit()
                uiThread {
                    ProcessPhoenix.triggerRebirth(this@ChangeInterfaceActivity,Intent(this@ChangeInterfaceActivity,SplashActivity::class.java))
                }
            }
        }
    }
}
