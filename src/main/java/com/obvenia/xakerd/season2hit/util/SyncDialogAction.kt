/*
 * Runs after a sync body: dismisses the progress dialog and reads the shared done flag. On success
 * it shows a toast and runs action. On failure it zeroes progress and either replaces local data
 * with account data at once when autoCorrectSync is on, or lets the user choose account data,
 * local data or nothing, passing action on in each case.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import kotlin.jvm.internal.Ref

/**
 * Builds the action shown after the sync task body finishes.
 * [showResult] shows the final toast or a choice dialog on error.
 */
internal class SyncDialogAction(
    private val dialog: NumberProgressDialog?,
    private val done: Ref.BooleanRef,
    private val context: Context,
    private val action: () -> Unit
) : (AppHelper) -> Unit {

    override fun invoke(helper: AppHelper) = showResult(helper)

    private fun onChoice(
        ctx: Context,
        dlg: NumberProgressDialog?,
        fn: () -> Unit,
        di: DialogInterface,
        i: Int
    ) {
        // i is the tapped row of choices: 0 and 1 hand fn to the replace helpers, 2 runs fn
        // directly, other values do nothing.
        when (i) {
            0 -> AppHelper.replaceLocalWithAccountData(ctx, dlg, fn)
            1 -> AppHelper.replaceAccountWithLocalData(ctx, dlg, fn)
            2 -> fn()
        }
    }

    fun showResult(helper: AppHelper) {
        dialog?.dismissDialog()
        // done is read through the shared Ref so the value set by the sync body is seen; false
        // means the sync failed.
        if (!done.element) {
            // Progress is reset before the same dialog is passed to a replace helper.
            dialog?.updateProgress(0)
            if (AppSettings.autoCorrectSync) {
                AppHelper.replaceLocalWithAccountData(context, dialog, action)
            } else {
                val choices = arrayOf<CharSequence>(
                    "Приоритет: Данные на аккаунте SeasonHit", // 0
                    "Приоритет: Текущие данные", // 1
                    "Ничего не делать" // 2
                )
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Ошибка синхронизации")
                builder.setItems(choices) { di, i -> onChoice(context, dialog, action, di, i) }
                // Cancelling picks no item, so onChoice and action do not run.
                builder.setCancelable(true)
                builder.show()
            }
        } else {
            Toast.makeText(context, "Успешно выполнено", Toast.LENGTH_SHORT).show()
            action()
        }
    }
}
