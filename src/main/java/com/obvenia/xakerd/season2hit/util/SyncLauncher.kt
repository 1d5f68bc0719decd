/*
 * Starts a history sync from an Anko background task. It creates a fresh success flag, initially
 * false, and runs SyncHistoryTask with it, the dialog and the completion callback inside the app
 * database's use block.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.database
import org.jetbrains.anko.AnkoAsyncContext
import kotlin.jvm.internal.Ref

class SyncLauncher(
    private val context: Context,
    private val dialog: NumberProgressDialog?,
    private val onDone: () -> Unit
) : (AnkoAsyncContext<AppHelper>) -> Unit {

    override fun invoke(async: AnkoAsyncContext<AppHelper>) = runInBackground(async)

    fun runInBackground(async: AnkoAsyncContext<AppHelper>) {
        val success = Ref.BooleanRef()

        context.database.use(SyncHistoryTask(
            success,
            async,
            dialog,
            context,
            onDone
        ))
    }
}
