package com.obvenia.xakerd.season2hit

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.StubServer

/**
 * The start command (README): launches the app as the launcher intent would, against the stand-in
 * server, with -Dinterface.mode=0 (phone) or 1 (TV), and prints the texts the screen shows once it
 * has loaded. Left out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun start() {
        StubServer.start()
        prefs().edit().putInt("interface_mode", Integer.getInteger("interface.mode", 0)).commit()
        val activity = launch()
        var shown = emptyList<String>()
        var stableSince = System.currentTimeMillis()
        waitUntil(30) {
            val now = texts(activity.window.decorView)
            if (now != shown) {
                shown = now
                stableSince = System.currentTimeMillis()
            }
            shown.isNotEmpty() && System.currentTimeMillis() - stableSince > 3000
        }
        println("=== ${activity.javaClass.simpleName} shows:")
        shown.forEach { println("  $it") }
    }
}
