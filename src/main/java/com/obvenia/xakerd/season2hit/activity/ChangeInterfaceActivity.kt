/*
 * Shows a full-screen choice between two interface modes. Each button stores "interface_mode" in
 * the "Preferences" shared preferences on an IO coroutine, 0 for the mobile button and 1 for the
 * TV button. It then switches to the main thread and restarts the whole process through
 * ProcessPhoenix, opening SplashActivity.
 */
package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.jakewharton.processphoenix.ProcessPhoenix
import com.obvenia.xakerd.season2hit.SplashActivity
import databinding.ActivityChangeInterfaceBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChangeInterfaceActivity : AppCompatActivity() {
    private lateinit var binding: ActivityChangeInterfaceBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        binding = ActivityChangeInterfaceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val sPrefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE)

        // Starts focus on the mobile button so that D-pad navigation has a defined starting point.
        binding.buttonMobile.requestFocus()
        binding.buttonMobile.setOnClickListener {

            lifecycleScope.launch(Dispatchers.IO) {
                // commit() writes synchronously, so the value is saved before the rebirth kills
                // the process. An asynchronous apply() could lose it.
                sPrefs.edit().putInt("interface_mode", 0).commit()
                withContext(Dispatchers.Main) {
                    ProcessPhoenix.triggerRebirth(this@ChangeInterfaceActivity, Intent(this@ChangeInterfaceActivity, SplashActivity::class.java))
                }
            }
        }

        binding.buttonTv.setOnClickListener {

            lifecycleScope.launch(Dispatchers.IO) {
                // This is the same sequence as the mobile button, and it differs only in the
                // stored value of 1.
                sPrefs.edit().putInt("interface_mode", 1).commit()
                withContext(Dispatchers.Main) {
                    ProcessPhoenix.triggerRebirth(this@ChangeInterfaceActivity, Intent(this@ChangeInterfaceActivity, SplashActivity::class.java))
                }
            }
        }
    }

}
