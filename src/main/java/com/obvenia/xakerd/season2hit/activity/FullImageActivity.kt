/*
 * Shows one picture full screen, chosen by an intent extra: a serial id, from which a CDN cover
 * path is built, or a direct image URL. Each source has its own failure path: for an id, a Picasso
 * listener loads the smaller "oblojka" cover. For a URL, PosterFallback retries a rewritten
 * tmdbposter address. Every Picasso built here is kept in loaders and shut down in onDestroy,
 * while the fallback loads use the shared Picasso.get() or Glide.
 */
package com.obvenia.xakerd.season2hit.activity

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import databinding.FullImageBinding

class FullImageActivity : AppCompatActivity() {

    private lateinit var binding: FullImageBinding
    // The Picasso instances built for this screen, shut down with it
    private val loaders = ArrayList<Picasso>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        binding = FullImageBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The two extras are read independently, so if both were present both loads would run into
        // the same ImageView and the later result would show.
        val idSerial = intent.extras?.getString("idSerial")
        val urlSerial = intent.extras?.getString("urlSerial")
        // One builder serves both branches, so a listener set for the id branch would also be
        // attached to a loader built afterwards for the URL.
        val picassoBuilder = Picasso.Builder(this)
        if (idSerial != null) {
            // When the large cover fails to load, fall back to the regular one
            picassoBuilder.listener { loader, uri, e ->
                loadCover(this, idSerial, loader, uri, e)
            }
            // The instance is recorded before loading so onDestroy can shut it down even while the
            // request is still pending.
            picassoBuilder.build().also { loaders.add(it) }
                .load(AppHelper.buildUrl(pref = "cdn", path = "oblojka/large/$idSerial"))
                .into(binding.image)
        }
        if (urlSerial != null) {
            picassoBuilder.build().also { loaders.add(it) }
                .load(urlSerial)
                .into(binding.image, PosterFallback(urlSerial, this))
        }
    }

    override fun onDestroy() {
        // Only instances from this screen are shut down; the shared Picasso.get() singleton used
        // by the fallbacks stays alive.
        loaders.forEach { it.shutdown() }
        super.onDestroy()
    }

    private class PosterFallback(
        private val urlSerial: String,
        private val activity: FullImageActivity
    ) : Callback {
        override fun onSuccess() {
        }

        /**
         * Example: ".../video_info/poster/12.jpg" becomes ".../video_info/tmdbposter/12.jpg", and
         * if the host lacks "app.seasonhit", every "seasonhit" is replaced with "app.seasonhit";
         * the retry is resized to 200x300 and center-cropped.
         */
        override fun onError(e: Exception?) {
            with(urlSerial) {
                // URLs without this path segment get no retry, and the view keeps whatever it
                // showed.
                if (contains("video_info/poster")) {
                    val tmdbPosterUrl = replace("video_info/poster", "video_info/tmdbposter")
                        .let {
                            if (!it.contains("app.seasonhit")) {
                                it.replace("seasonhit", "app.seasonhit")
                            } else {
                                it
                            }
                        }
                    Picasso.get()
                        .load(tmdbPosterUrl)
                        .resize(200, 300)
                        .centerCrop()
                        .into(activity.binding.image)
                }
            }
        }
    }

    companion object {

        private fun loadCover(
            activity: FullImageActivity,
            idSerial: String,
            loader: Picasso,
            uri: Uri?,
            e: Exception?
        ) {
            // Devices below Lollipop load the fallback through Glide; newer ones use the shared
            // Picasso, both with the same non-large cover path.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Glide.with(activity)
                    .load(AppHelper.buildUrl(pref = "cdn", path = "oblojka/$idSerial"))
                    .into(activity.binding.image)
            } else {
                Picasso.get()
                    .load(AppHelper.buildUrl(pref = "cdn", path = "oblojka/$idSerial"))
                    .into(activity.binding.image)
            }
        }

        /**
         * Sets only "idSerial", so onCreate takes just the id branch.
         */
        fun intentForId(ctx: Context, idSerial: String): Intent {
            return Intent(ctx, FullImageActivity::class.java).apply {
                putExtra("idSerial", idSerial)
            }
        }

        /**
         * Sets only "urlSerial", so onCreate takes just the URL branch with the poster fallback.
         */
        fun intentForUrl(ctx: Context, url: String): Intent {
            return Intent(ctx, FullImageActivity::class.java).apply {
                putExtra("urlSerial", url)
            }
        }
    }
}
