package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import khttp.get
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.db.select
import org.jetbrains.anko.uiThread
import kotlin.jvm.internal.Ref

/**
 * Checks the need to synchronize, restore and nothing to do
 *
 * @param state Current state of sync with account
 * @param asyncContext The reference to the weak container
 * @param progress [NumberProgressDialog] progress bar dialog.
 * @param context The context in which the sync is occurring
 * @param onDone A function called synchronising complete
 */
internal class SyncCheckAction(
    private val state: Ref.IntRef,
    private val asyncContext: AnkoAsyncContext<AppHelper>,
    private val progress: NumberProgressDialog?,
    private val context: Context,
    private val onDone: () -> Unit
) : (SQLiteDatabase) -> Unit {
    override fun invoke(db: SQLiteDatabase) {
        var countChanges = 0
        val countChangesOnDb: Int
        try {
            // get count of changes on db
            countChangesOnDb = db.select("HistoryChanges").orderBy("_id")
                .exec(HistoryChangesQuery).size
            // get count of changes on server
            val changes = get(
                AppSettings.siteUrl + "/sync/count_changes",
                mapOf("authorization" to "Bearer ${AppSettings.shHash}")
            )
            if (changes.statusCode == 200) {
                countChanges = changes.jsonObject.getInt("count")
            }

            // Changes exist on the server but none in the local database: restore data from the account.
            if (countChanges > 0 && countChangesOnDb == 0) {
                state.element = 1
            }
            // Changes have accumulated in the local database but none on the server: synchronise them with the account.
            if (countChanges == 0 && countChangesOnDb > 0) {
                state.element = 2
            }
        } finally {
            asyncContext.uiThread(SyncChoiceAction(progress, state, context, onDone))
        }
    }
}
