/*
 * Handles the boot-completed broadcast. It reloads saved settings from the "Preferences" store and
 * starts ServiceNotification, but only when both autoElevation and notify are true.
 */
package com.obvenia.xakerd.season2hit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import com.obvenia.xakerd.season2hit.service.ServiceNotification

class BootCompletedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            val preferences = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE)
            // Loads the stored values into AppSettings so the flags checked below reflect the
            // saved state.
            AppSettings.loadPreferences(preferences)
            if(AppSettings.autoElevation && AppSettings.notify) {
                // From API 26 on, a service started from the background must use
                // startForegroundService. Older versions use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val serviceIntent = Intent(context, ServiceNotification::class.java)
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(Intent(context,ServiceNotification::class.java))
                }
            }
        }
    }
}
