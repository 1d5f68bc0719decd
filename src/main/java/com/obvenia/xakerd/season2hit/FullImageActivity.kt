/*
 * Shows one image full screen, chosen by the launching intent's extras. An idSerial extra loads
 * the large cdn cover and falls back to the regular cover if that fails. A urlSerial extra loads
 * that URL directly. Each Picasso built here is kept in loaders and shut down in onDestroy.
 */
package com.obvenia.xakerd.season2hit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.obvenia.xakerd.season2hit.util.AppHelper
import com.squareup.picasso.Picasso

class FullImageActivity : AppCompatActivity() {

    // The Picasso instances built for this screen, shut down with it
    private val loaders = ArrayList<Picasso>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        setContentView(R.layout.activity_full_image)

        val idSerial = intent.extras?.getString("idSerial")
        val url = intent.extras?.getString("urlSerial")

        val picassoBuilder = Picasso.Builder(this)
        // If both extras are present, both loads target the same view, and the url request started
        // later replaces this one.
        if (idSerial != null) {
            // Fall back to the regular cover when the large one fails to load
            picassoBuilder.listener { picasso, uri, exception ->
                Picasso.get()
                    .load(AppHelper.buildUrl(pref = "cdn", path = "oblojka/$idSerial"))
                    .into(findViewById<ImageView>(R.id.fullImageView))
            }
            picassoBuilder.build().also { loaders.add(it) }
                .load(AppHelper.buildUrl(pref = "cdn", path = "oblojka/large/$idSerial"))
                .into(findViewById<ImageView>(R.id.fullImageView))
        }
        if (url != null) {
            // Reuses the same builder, so when idSerial is also set, this instance inherits the
            // cover fallback listener.
            picassoBuilder.build().also { loaders.add(it) }
                .load(url)
                .into(findViewById<ImageView>(R.id.fullImageView))
        }
    }

    override fun onDestroy() {
        // Only the instances built here are stopped. The Picasso.get() instance used by the
        // fallback is left running.
        loaders.forEach { it.shutdown() }
        super.onDestroy()
    }

    companion object {
        /**
         * The idSerial is passed as a String because onCreate reads it with getString.
         */
        fun newIntentWithIdSerial(ctx: Context, idSerial: String): Intent {
            val newIntent = Intent(ctx, FullImageActivity::class.java)
            newIntent.putExtra("idSerial", idSerial)
            return newIntent
        }
        fun newIntentWithUrl (ctx: Context, url: String): Intent{
            val newIntent = Intent(ctx, FullImageActivity::class.java)
            newIntent.putExtra("urlSerial", url)
            return newIntent
        }
    }
}
