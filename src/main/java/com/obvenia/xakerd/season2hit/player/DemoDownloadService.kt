/*
 * Runs ExoPlayer downloads in a foreground service and posts a separate notification when a
 * download fails or completes. The download manager and notification helper come from
 * AppDownloadManagerHelper, and a DownloadListener attached to the manager reacts to state
 * changes. Each request's data is UTF-8 text of the form idSerial##name. On completion that text
 * is split, and a row with the id, name and uri is inserted into OfflineVideo.
 */
package com.obvenia.xakerd.season2hit.player

import android.app.Notification
import android.content.Context
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.database
// DownloadService has a private nested class of the same name, which would hide this one here.
import com.obvenia.xakerd.season2hit.player.DownloadManagerHelper as AppDownloadManagerHelper
import org.jetbrains.anko.db.insert

/**
 * Arguments: foreground notification id 1, the library's default progress update interval, channel
 * id download_channel with its name resource, and 0 for no channel description.
 */
class DemoDownloadService : DownloadService(
    1,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    "download_channel", R.string.exo_download_notification_channel_name, 0
) {

    override fun getScheduler() : PlatformScheduler? {
        // JobScheduler-based scheduling with job id 1 exists only from API 21, so below that no
        // scheduler is given.
        return if (Util.SDK_INT >= 21) PlatformScheduler(this, 1) else null
    }

    override fun getDownloadManager() : DownloadManager {
        val downloadManager = AppDownloadManagerHelper.getDownloadManager(this)
        val downloadNotificationHelper = AppDownloadManagerHelper.getDownloadNotificationHelper(this)
        // The listener starts numbering at 2, so its notifications use ids apart from the
        // foreground progress notification, which uses id 1.
        downloadManager.addListener(DownloadListener(this, downloadNotificationHelper, 2))
        return downloadManager
    }

    override fun getForegroundNotification(downloads: MutableList<Download>): Notification {
        val notificationHelper = AppDownloadManagerHelper.getDownloadNotificationHelper(this)
        return notificationHelper.buildProgressNotification(this, R.drawable.exo_controls_play, null, null, downloads)
    }

    class DownloadListener(
        private val context: Context,
        private val notificationHelper: DownloadNotificationHelper,
        private var notificationId: Int)
        : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            super.onDownloadChanged(downloadManager, download, finalException)
            var notification: Notification
            when (download.state) {
                Download.STATE_FAILED -> {
                    // substringAfter returns the whole text when no ## is present, so 12##Pilot
                    // yields Pilot and a plain Pilot stays Pilot.
                    val name = Util.fromUtf8Bytes(download.request.data).substringAfter("##")
                    notification = notificationHelper.buildDownloadFailedNotification(
                        context,
                        R.drawable.exo_controls_play, null,
                        name)
                }
                Download.STATE_COMPLETED -> {
                    // request data holds "<idSerial>##<name>"
                    val dataParts = Util.fromUtf8Bytes(download.request.data).split("##")
                    // toInt throws if the first part isn't a number, and dataParts[1] throws when
                    // the text has no ##. For 12##Pilot this gives id 12 and name Pilot.
                    val idSerial = dataParts[0].toInt()
                    val name = dataParts[1]
                    val url = download.request.uri.toString()
                    context.database.use {
                        insert("OfflineVideo", "idSerial" to idSerial, "name" to name, "url" to url, "lastDuration" to 0)
                    }
                    notification = notificationHelper.buildDownloadCompletedNotification(
                        context,
                        R.drawable.exo_controls_play, null,
                        name)
                }
                else -> {
                    return
                }
            }
            // The post-increment posts under the current id and then advances it, so each failure
            // or completion gets its own notification instead of replacing the previous one.
            NotificationUtil.setNotification(context, notificationId++, notification)
        }
    }

    companion object
}
