package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.database
import k.b.a.e_2
import kotlin.jvm.internal.Ref

class SyncLauncher(
    private val context: Context,
    private val dialog: NumberProgressDialog,
    private val onDone: () -> Unit
) : (e_2<AppHelper>) -> Unit {

    override fun invoke(async: e_2<AppHelper>) = runInBackground(async)

    fun runInBackground(async: e_2<AppHelper>) {
        // Starts false and is shared with the task, which sets it and hands it to the dialog
        // action once syncing finishes.
        val changed = Ref.BooleanRef()

        context.database.i(SyncHistoryTask(
            changed,
            async,
            dialog,
            context,
            onDone
        ))
    }
}
