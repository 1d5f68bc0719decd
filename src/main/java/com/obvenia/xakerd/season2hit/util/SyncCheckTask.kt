package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.database
import org.jetbrains.anko.AnkoAsyncContext
import kotlin.jvm.internal.Ref

/**
 * A simple asynchronous background task to check for sync
 *
 * @param context The context in which the sync is occurring
 * @param progress [NumberProgressDialog] progress bar dialog.
 * @param onDone A function called synchronising complete
 */
class SyncCheckTask(
    private val context: Context,
    private val progress: NumberProgressDialog?,
    private val onDone: () -> Unit
) : (AnkoAsyncContext<AppHelper>) -> Unit {
    override fun invoke(asyncContext: AnkoAsyncContext<AppHelper>) {
        var state: Ref.IntRef = Ref.IntRef()
        /*
        state
            1 shows that it is necessary to restore
            2 shows that you need to sync with the account
            otherwise the user chooses what to do
         */
        context.database.use(
            SyncCheckAction(
                state,
                asyncContext,
                progress,
                context,
                onDone
            )
        )
    }
}
