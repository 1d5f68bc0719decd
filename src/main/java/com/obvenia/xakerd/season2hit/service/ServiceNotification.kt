package com.obvenia.xakerd.season2hit.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.util.WATCH_CHANNEL_ID
import com.obvenia.xakerd.season2hit.util.startWatchService

/**
 * Foreground service that watches the favorites for new episodes (see startWatchService). It is
 * started by the BootCompletedReceivers, the settings switch and TvActivity.
 */
class ServiceNotification : Service() {

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before any notification of the watch is posted on API 26+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                WATCH_CHANNEL_ID,
                getString(R.string.watch_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        // A service started with startForegroundService must call startForeground promptly.
        val notification = NotificationCompat.Builder(this, WATCH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.watch_service_title))
            .setOnlyAlertOnce(true)
            .build()
        startForeground(FOREGROUND_ID, notification)
        // onCreate runs once per service instance, so only one watch loop is started.
        startWatchService(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        // The new-episode notification uses id 1, so the service's own one keeps its place.
        private const val FOREGROUND_ID = 2
    }
}
