/*
 * Finds playable video sources for a page by loading it in an invisible WebView inside a
 * cancellable dialog. Once the page finishes, injected script passes the first video element's src
 * to JsBridge.getSrc. That method probes the quality variants off the UI thread, then injects a
 * second script that calls showMyData once for each requested slot. showMyData forwards each
 * source to the caller's callback and closes the dialog after the last one. The bridge shares the
 * counter, started flag and sources array that each resolveSources call creates.
 */
package com.obvenia.xakerd.season2hit.controller

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.obvenia.xakerd.season2hit.R
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Opens a video page in a hidden WebView, reads the source of its video element,
 * probes the same file in the other qualities and hands the sources to a callback.
 */
object VideoSourceFinder {

    /**
     * Ordered highest to lowest, and each index is also the slot of that quality in the sources
     * array. The quality name given to resolveSources is looked up here.
     */
    private val QUALITIES = arrayOf("1080", "720", "480", "360", "240")

    val qualities: Array<String>
        get() = QUALITIES

    class PosterChromeClient internal constructor(private val context: Context) : WebChromeClient() {

        /**
         * Falls back to the launcher icon only when WebView offers no poster of its own.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (super.getDefaultVideoPoster() == null) {
                BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            } else super.getDefaultVideoPoster()
        }
    }

    class JsBridge(
        private val function: (i: Int, url: String, view: WebView?) -> Unit,
        private val counter: Ref.IntRef,
        private val view: WebView,
        private val start: Int,
        private val count: Int,
        private val dialog: AlertDialog,
        private val started: Ref.BooleanRef,
        private val qualityIndex: Int,
        private val sources: Array<String>
    ) {

        /**
         * Called by the injected page script on a WebView background thread, not the UI thread.
         * The started flag lets only the first non-empty src start probing, so a page that reports
         * its src again does not probe twice.
         */
        @JavascriptInterface
        fun getSrc(data: String) {
            if (!started.element && data.isNotEmpty()) {
                started.element = true
                doAsync {
                    // Keep every quality from the requested one downwards that the server answers with 200
                    for (k in qualityIndex until qualities.size) {
                        // Swaps the digits before .mp4 for the quality, so with k = 0
                        // ".../clip_720.mp4" becomes ".../clip_1080.mp4". Each candidate is
                        // checked only with a HEAD request.
                        val url = data.replace("(\\d+)\\.mp4".toRegex(), qualities[k] + ".mp4")
                        val response = khttp.head(url)

                        if (response.statusCode == 200) sources[k] = url
                    }
                    // Fill missing qualities with the nearest lower one found, or with the original source
                    var source = data
                    // Walks from 240 up to 1080. Example: if 720 is requested and only 720 and 360
                    // answer, the slots become 1080→720, 720→720, 480→360, 360→360 and 240→the
                    // original src. Qualities above the requested one are never probed, so they
                    // take the fill value.
                    for (k in sources.indices.reversed()) {
                        if (sources[k].isNotEmpty()) source = sources[k]
                        else sources[k] = source
                    }
                    val idx = Ref.IntRef()
                    idx.element = qualityIndex
                    // WebView calls belong on its own thread, hence the switch back before
                    // loadUrl. The script calls showMyData count times, reading slots from
                    // qualityIndex onwards; for example, start 3, count 2 and qualityIndex 1 send
                    // the 720 source and then the 480 source.
                    uiThread {
                        val javascript = """
                    javascript:
                    ${(start until start + count).joinToString(" ") { "window.JSBridge.showMyData(\"${sources[idx.element++]}\");" }}
                    
                """.trimIndent()

                        view.loadUrl(javascript)
                    }
                }
            }
        }

        @JavascriptInterface
        fun showMyData(data: String) {
            // The callback gets the current counter, which begins at start and is incremented
            // after each call. With start 3 and count 2 the calls get 3 and 4, and after the
            // second one 5 - 3 == 2 dismisses the dialog.
            function(counter.element++, data, view)

            if (counter.element - start == count) dialog.dismiss()
        }
    }

    class VideoPageClient internal constructor(private val webView: WebView) : WebViewClient() {

        override fun onLoadResource(view: WebView?, url: String?) {
            super.onLoadResource(view, url)
        }

        /**
         * Reads only the first video element. If the page has no video, or its src is empty,
         * showMyData is never reached and the dialog stays open until cancelled.
         */
        override fun onPageFinished(view: WebView, url: String) {
            val javascript = """
                   javascript:
                   var elm = document.getElementsByTagName("video")[0];
                   window.JSBridge.getSrc(elm.src);""".trimIndent()

            webView.loadUrl(javascript)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface")
    fun resolveSources(
        ctx: Context,
        url: String,
        start: Int,
        count: Int,
        name: String,
        function: (i: Int, url: String, view: WebView?) -> Unit
    ) {
        // One empty slot per entry of QUALITIES; an empty slot marks a quality not yet found.
        val sources = arrayOf("", "", "", "", "")
        val qualityIndex = QUALITIES.indexOf(name)
        val counter = Ref.IntRef()
        counter.element = start
        // Starts false; JsBridge sets it on the first usable src.
        val started = Ref.BooleanRef()

        val builder = AlertDialog.Builder(ctx)
        builder.setTitle("")

        val view = WebView(ctx)
        // The WebView only runs the page. It stays invisible inside the dialog, which the user can
        // cancel.
        view.visibility = View.INVISIBLE
        builder.setView(view)
        builder.setNegativeButton("Отмена") { dialog: DialogInterface, _: Int ->
            dialog.dismiss()
        }
        val dialog = builder.show()

        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true

        view.webChromeClient = PosterChromeClient(ctx)

        // Registered under the name the injected scripts call as window.JSBridge. It is added
        // before loadUrl so the loaded page already sees it.
        view.addJavascriptInterface(
            JsBridge(function, counter, view, start, count, dialog, started, qualityIndex, sources),
            "JSBridge"
        )

        view.webViewClient = VideoPageClient(view)

        view.loadUrl(url)
    }
}
