/*
 * Drives the app under Robolectric for the start and TV tests: it launches the splash as the home
 * screen would, follows the started intents to TvActivity, reads the leanback adapters of the
 * browse fragments and presses cards by calling their listeners directly. Waiting runs through
 * settle, which steps the main looper's clock and polls a condition; awaitStart, headers,
 * openSection and awaitAlert are all built on it. Started activities come from a queue on the
 * application's shadow that each read drains, so an intent seen by one step is gone for the next.
 */
package com.obvenia.xakerd.season2hit

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.BaseOnItemViewSelectedListener
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.Row
import com.obvenia.xakerd.season2hit.drive.LocalDriveActivity
import com.obvenia.xakerd.season2hit.model.FilmInfo
import com.obvenia.xakerd.season2hit.tv.MainBrowseFragment
import com.obvenia.xakerd.season2hit.tv.TvActivity
import com.obvenia.xakerd.season2hit.tv.TvBrowseFragment
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

// Steps shared by the start and TV job tests: the launcher chain, leanback headers, rows and cards
// pressed through the listeners the fragments wire, started activities and shown dialogs.

internal val app get() = RuntimeEnvironment.getApplication()

/**
 * Clears SeasonDatabaseHelper's static "instance" field by reflection so that the next use has to
 * build a new helper; this depends on the field keeping that name.
 */
internal fun forgetDatabase() =
    SeasonDatabaseHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

// Like waitUntil, but lets the main looper's clock run too (layout frames, delayed posts).
internal fun settle(seconds: Int = 20, condition: () -> Boolean): Boolean {
    // The deadline is wall-clock time, for example 20 seconds gives 20000 ms from now.
    val end = System.currentTimeMillis() + seconds * 1000
    while (System.currentTimeMillis() < end) {
        // Each pass first moves the main looper's clock 50 ms forward and runs what falls due, so
        // the condition is always checked at least once; the short sleep gives background threads
        // real time to make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/**
 * nextStartedActivity pops one intent per call and generateSequence stops at the first null, so
 * this empties the queue.
 */
internal fun startedActivities(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

internal fun awaitStart(cls: Class<*>, seconds: Int = 20): Intent? {
    var found: Intent? = null
    settle(seconds) {
        // Each poll drains the queue, so an earlier match is kept with the elvis operator; within
        // one batch the last matching intent wins.
        found = startedActivities().lastOrNull { it.component?.className == cls.name } ?: found
        found != null
    }
    return found
}

// The launcher as the home screen starts it; returns the intent it opens.
internal fun launcher(data: Uri? = null): Intent {
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    // ACTION_MAIN with an optional data URI, as a launch from the home screen; setup runs create,
    // start and resume.
    val splash = Robolectric.buildActivity(SplashActivity::class.java, Intent(Intent.ACTION_MAIN, data)).setup().get()
    return shadowOf(splash).nextStartedActivity
}

// Launcher, then (with auto sync on) the local copy splash, then the TV screen.
internal fun startTv(data: Uri? = null): ActivityController<TvActivity> {
    var next = launcher(data)
    // With auto sync on, the launcher opens LocalDriveActivity first; it is run and must start
    // TvActivity within 20 s, or the double bang fails the test.
    if (next.component!!.className == LocalDriveActivity::class.java.name) {
        Robolectric.buildActivity(LocalDriveActivity::class.java, next).setup()
        next = awaitStart(TvActivity::class.java)!!
    }
    return Robolectric.buildActivity(TvActivity::class.java, next).setup()
}

internal fun TvActivity.browse() = supportFragmentManager.findFragmentById(R.id.fragmentContainer) as TvBrowseFragment

internal fun TvActivity.headers(): List<Any> {
    // The browse fragment sets its adapter later than the activity's setup, so the headers are
    // read only once the adapter exists.
    settle { browse().adapter != null }
    val adapter = browse().adapter
    return (0 until adapter.size()).map { adapter.get(it) }
}

internal fun headerName(row: Any): String? = (row as Row).headerItem?.name

// Moves the header list to the section as the remote does and waits for the section's rows.
internal fun TvActivity.openSection(name: String): MainBrowseFragment {
    // indexOfFirst gives -1 when no header has that name.
    val index = headers().indexOfFirst { headerName(it) == name }
    browse().headersSupportFragment.setSelectedPosition(index, false)
    var section: MainBrowseFragment? = null
    settle {
        // A section is accepted only once the browse fragment reports the requested position and
        // the fragment has rows, so the main fragment of the header selected before is not
        // returned.
        section = (browse().mainFragment as? MainBrowseFragment)
            ?.takeIf { browse().selectedPosition == index && it.rowsAdapter.size() > 0 }
        section != null
    }
    return section!!
}

/**
 * Every row is cast to ListRow, so any other kind of row throws ClassCastException.
 */
internal fun MainBrowseFragment.rows() = (0 until rowsAdapter.size()).map { rowsAdapter.get(it) as ListRow }

/**
 * first throws NoSuchElementException when no row has that header name.
 */
internal fun MainBrowseFragment.row(name: String) = rows().first { it.headerItem.name == name }

internal fun ListRow.cards() = (0 until adapter.size()).map { adapter.get(it) }

internal fun ListRow.films() = cards().filterIsInstance<FilmInfo>()

@Suppress("UNCHECKED_CAST")
internal fun MainBrowseFragment.click(row: ListRow, card: Any) =
    (onItemViewClickedListener as BaseOnItemViewClickedListener<Any?>).onItemClicked(null, card, null, row)

@Suppress("UNCHECKED_CAST")
internal fun MainBrowseFragment.select(row: ListRow, card: Any) =
    (onItemViewSelectedListener as BaseOnItemViewSelectedListener<Any?>).onItemSelected(null, card, null, row)

internal fun AlertDialog.title(): String? = findViewById<TextView>(R.id.alertTitle)?.text?.toString()

internal fun awaitAlert(title: String, seconds: Int = 20): AlertDialog? {
    var found: AlertDialog? = null
    settle(seconds) {
        // getShownDialogs also keeps dialogs that have since been dismissed, so only dialogs still
        // showing and with an exactly matching title count, and the newest of them wins.
        found = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.title() == title }
        found != null
    }
    return found
}

/**
 * Depth-first search in child order that returns the first TextView whose whole text is exactly
 * equal to the given text.
 */
internal fun View.findByText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findByText(text) }
    else -> null
}
