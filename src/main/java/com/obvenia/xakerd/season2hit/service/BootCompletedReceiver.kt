/*
 * After the device boots, reloads the app's stored settings and starts ServiceNotification when
 * both the notify and autoElevation flags are on.
 */
package com.obvenia.xakerd.season2hit.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.obvenia.xakerd.season2hit.prefs.AppSettings

/**
 * [BroadcastReceiver] для запуска [ServiceNotification] после перезагрузки устройства
 */
class BootCompletedReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            // The settings are loaded from the "Preferences" file here so that the flags checked
            // below reflect the stored values when this receiver runs.
            AppSettings.loadPreferences(
                context.getSharedPreferences(
                    "Preferences",
                    Context.MODE_PRIVATE
                )
            )

            if (AppSettings.notify && AppSettings.autoElevation) {
                // From API 26 a service started from the background must go through
                // startForegroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(
                        Intent(
                            context,
                            ServiceNotification::class.java
                        )
                    )
                } else {
                    context.startService(Intent(context, ServiceNotification::class.java))
                }
            }
        }
    }
}
