/*
 * Shows a full-screen splash with a seven-second countdown and ignores Back until the countdown
 * ends. After that it calls the caller's DismissListener once and closes. Launcher.createIntent
 * stores that listener in a static field shared by every instance, so it must be called before the
 * activity starts, and a later call replaces an earlier listener. A Timer ticks once a second off
 * the main thread, and each tick posts updateCountdown to the UI thread, which cancels the timer
 * when elapsedSeconds reaches totalSeconds.
 */
package com.obvenia.xakerd.season2hit.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.obvenia.xakerd.season2hit.R
import gr.net.maroulis.library.EasySplashScreen
import java.util.Timer
import java.util.TimerTask

class PromoTvActivity : AppCompatActivity() {

    private var elapsedSeconds =0
    private var totalSeconds = 7
    private lateinit var messageView: TextView

    companion object {

        private var closeListener: DismissListener? = null

        val LAUNCHER = Launcher()

        class Launcher {
            fun createIntent(ctx: Context, listener: DismissListener): Intent {
                val intent = Intent(ctx, PromoTvActivity::class.java)
                closeListener = listener
                return intent
            }
        }
    }

    override fun onBackPressed() {
        // Before the countdown ends, a toast shows the time left, for example 7 − 3 = 4 seconds
        // after three ticks.
        if (elapsedSeconds>=totalSeconds) {
            closeListener?.onDismissed()
            // Cleared after the call so the listener runs at most once and is no longer held.
            closeListener = null
            super.onBackPressed()
        }else {
            Toast.makeText(
                this,
                "Подождите еще ${totalSeconds - elapsedSeconds} секунд",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(
            EasySplashScreen(this)
                            .withFullScreen()
                            .withBackgroundResource(R.color.colorGrayPrimary)
                            .withHeaderText(getString(R.string.text_ads_off_promo))
                            .withFooterText(getString(R.string.text_ads_more))
                            .withLogo(R.drawable.ic_notification)
                            .withAfterLogoText("Подождите ($totalSeconds)")
                            .create()
        )
        messageView = findViewById(R.id.after_logo_tv)
        val timer = Timer()
        // The first tick comes after 1000 ms, then one every 1000 ms. run executes on the timer
        // thread, so view changes go through runOnUiThread.
        timer.schedule(object : TimerTask() {
            override fun run() {
                elapsedSeconds++
                runOnUiThread { updateCountdown(timer) }
            }
        }, 1000, 1000)
    }

    private fun updateCountdown(timer: Timer) {
        // On the seventh tick the text switches to the close prompt and the timer stops, so
        // elapsedSeconds stays at totalSeconds.
        if (elapsedSeconds == totalSeconds) {
            messageView.text = "Нажмите кнопку назад для закрытия рекламы"
            timer.cancel()
        } else {
            messageView.text = "Подождите (${totalSeconds - elapsedSeconds})"
        }
    }

    override fun onDestroy() {
        // Dropping the static reference stops a finished screen from holding the caller's
        // callback; a screen destroyed to be recreated keeps it for its next instance.
        if (isFinishing) closeListener = null
        super.onDestroy()
    }
}
