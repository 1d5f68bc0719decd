package com.obvenia.xakerd.season2hit.player

import android.content.Intent
import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.MediaItem

/**
 * Builds the player's media items from the uris and the per-item extras of an intent. Item N
 * reads subtitle_uri_N, subtitle_mime_type_N, subtitle_language_N and ad_tag_uri_N.
 */
object IntentUtil {
    private const val SUBTITLE_URI_EXTRA = "subtitle_uri"
    private const val SUBTITLE_MIME_TYPE_EXTRA = "subtitle_mime_type"
    private const val SUBTITLE_LANGUAGE_EXTRA = "subtitle_language"
    private const val AD_TAG_URI_EXTRA = "ad_tag_uri"

    fun createMediaItemsFromIntent(intent: Intent, uris: Array<Uri>): List<MediaItem> {
        return uris.mapIndexed { index, uri -> createMediaItem(intent, uri, "_$index") }
    }

    private fun createMediaItem(intent: Intent, uri: Uri, suffix: String): MediaItem {
        val builder = MediaItem.Builder().setUri(uri)

        // An empty subtitle uri means the episode has no subtitles.
        val subtitleUri = intent.getStringExtra(SUBTITLE_URI_EXTRA + suffix)
        if (!subtitleUri.isNullOrEmpty()) {
            val subtitle = MediaItem.Subtitle(
                Uri.parse(subtitleUri),
                intent.getStringExtra(SUBTITLE_MIME_TYPE_EXTRA + suffix)!!,
                intent.getStringExtra(SUBTITLE_LANGUAGE_EXTRA + suffix),
                C.SELECTION_FLAG_DEFAULT
            )
            builder.setSubtitles(listOf(subtitle))
        }

        val adTagUri = intent.getStringExtra(AD_TAG_URI_EXTRA + suffix)
        if (adTagUri != null) {
            builder.setAdTagUri(adTagUri)
        }

        return builder.build()
    }
}
