package com.obvenia.xakerd.season2hit

import android.app.Activity
import android.content.Context
import android.os.Looper
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ThreadPoolExecutor

// Shared steps of the tests: the app's preferences, the launcher start and waiting for work
// that runs on background threads and posts back to the main looper.

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("Preferences", Context.MODE_PRIVATE)

fun waitUntil(seconds: Int = 20, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

// Waits until no work of the app's doAsync runs (the pool of stubs/android/org/jetbrains/anko/Async.kt),
// so that a load still running can't change the screen or SeasonState under the next step.
fun settleBackground(seconds: Int = 5) {
    val pool = Class.forName("org.jetbrains.anko.AsyncKt").getDeclaredField("backgroundExecutor\$delegate")
        .apply { isAccessible = true }.get(null) as Lazy<*>
    // idle on three checks in a row, the main looper run between them: what the work posted has run
    var quiet = 0
    waitUntil(seconds) {
        quiet = if ((pool.value as ThreadPoolExecutor).activeCount == 0) quiet + 1 else 0
        quiet >= 3
    }
}

// Starts the launcher as the home screen would and then the screen it opens. Robolectric makes
// the manifest's content providers only when they are queried; Picasso's must exist at start.
fun launch(): Activity {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    val next = shadowOf(splash).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val target = Class.forName(next.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(target, next).setup().get()
}

// The loader threads of the Picasso instances still running (each instance has one)
fun picassoLoaders() = Thread.getAllStackTraces().keys.count { it.isAlive && it.name == "Picasso-Dispatcher" }
