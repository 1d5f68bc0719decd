package com.obvenia.xakerd.season2hit.player

import android.content.Context
import android.net.Uri
import androidx.fragment.app.FragmentManager
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.util.concurrent.Executors

/**
 * One download manager for the whole app: the players read through its cache, so a downloaded
 * episode plays offline, and DemoDownloadService runs its downloads.
 */
class DownloadManagerHelper private constructor(private val context: Context) {

    /**
     * Queues a progressive download of [uri]. [data] is stored with the request as
     * "<idSerial>##<name>" and is read back by DemoDownloadService when the download completes.
     * The files are single progressive streams, so there are no tracks to offer in a dialog on
     * [fragmentManager] first.
     */
    fun startDownload(fragmentManager: FragmentManager, data: String, uri: Uri) {
        val request = DownloadRequest.Builder(uri.toString(), uri)
            .setData(Util.getUtf8Bytes(data))
            .build()
        DownloadService.sendAddDownload(context, DemoDownloadService::class.java, request, false)
    }

    /**
     * Removes the download of [uri] and its cached data. The request id is the uri, as set by
     * startDownload.
     */
    fun removeDownload(uri: Uri) {
        DownloadService.sendRemoveDownload(context, DemoDownloadService::class.java, uri.toString(), false)
    }

    companion object {
        const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "download_channel"
        private const val DOWNLOAD_CONTENT_DIRECTORY = "downloads"

        private var instance: DownloadManagerHelper? = null
        private var dataSourceFactory: DataSource.Factory? = null
        private var httpDataSourceFactory: HttpDataSource.Factory? = null
        private var databaseProvider: DatabaseProvider? = null
        private var downloadCache: Cache? = null
        private var downloadManager: DownloadManager? = null
        private var downloadTracker: DownloadTracker? = null
        private var downloadNotificationHelper: DownloadNotificationHelper? = null

        @Synchronized
        fun getInstance(context: Context): DownloadManagerHelper {
            return instance ?: DownloadManagerHelper(context.applicationContext).also { instance = it }
        }

        /**
         * Reads from the download cache first and from the network otherwise. Nothing is written to
         * the cache while streaming; only the download manager fills it.
         */
        @Synchronized
        fun getDataSourceFactory(context: Context): DataSource.Factory {
            return dataSourceFactory ?: CacheDataSource.Factory()
                .setCache(getDownloadCache(context))
                .setUpstreamDataSourceFactory(
                    DefaultDataSourceFactory(context.applicationContext, getHttpDataSourceFactory())
                )
                .setCacheWriteDataSinkFactory(null)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
                .also { dataSourceFactory = it }
        }

        @Synchronized
        fun getDownloadManager(context: Context): DownloadManager {
            ensureDownloadManagerInitialized(context)
            return downloadManager!!
        }

        @Synchronized
        fun getDownloadTracker(context: Context): DownloadTracker {
            ensureDownloadManagerInitialized(context)
            return downloadTracker!!
        }

        @Synchronized
        fun getDownloadNotificationHelper(context: Context): DownloadNotificationHelper {
            return downloadNotificationHelper
                ?: DownloadNotificationHelper(context.applicationContext, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
                    .also { downloadNotificationHelper = it }
        }

        /**
         * No extension decoders are bundled, so [preferExtensionDecoders] only orders the extension
         * renderers first where some are present.
         */
        fun buildRenderersFactory(context: Context, preferExtensionDecoders: Boolean): RenderersFactory {
            val extensionRendererMode = if (preferExtensionDecoders) {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            } else {
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            }
            return DefaultRenderersFactory(context.applicationContext)
                .setExtensionRendererMode(extensionRendererMode)
        }

        private fun ensureDownloadManagerInitialized(context: Context) {
            if (downloadManager == null) {
                val manager = DownloadManager(
                    context.applicationContext,
                    getDatabaseProvider(context),
                    getDownloadCache(context),
                    getHttpDataSourceFactory(),
                    Executors.newFixedThreadPool(6)
                )
                downloadManager = manager
                downloadTracker = DownloadTracker(manager)
            }
        }

        private fun getHttpDataSourceFactory(): HttpDataSource.Factory {
            return httpDataSourceFactory ?: DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .also { httpDataSourceFactory = it }
        }

        private fun getDatabaseProvider(context: Context): DatabaseProvider {
            return databaseProvider ?: ExoDatabaseProvider(context.applicationContext)
                .also { databaseProvider = it }
        }

        @Synchronized
        private fun getDownloadCache(context: Context): Cache {
            return downloadCache ?: SimpleCache(
                File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY),
                NoOpCacheEvictor(),
                getDatabaseProvider(context)
            ).also { downloadCache = it }
        }

        // App-specific external storage when mounted, internal files otherwise.
        private fun getDownloadDirectory(context: Context): File {
            return context.getExternalFilesDir(null) ?: context.filesDir
        }
    }
}
