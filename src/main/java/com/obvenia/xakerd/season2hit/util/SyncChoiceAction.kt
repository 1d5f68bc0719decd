package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import kotlin.jvm.internal.Ref

/**
 * Handles choosing an action for the synchronising with the accounts
 *
 * @param progress [NumberProgressDialog] progress bar dialog.
 * @param state Current state of sync with account
 * @param context The context in which the sync is occurring
 * @param onDone A function called synchronising complete
 */
internal class SyncChoiceAction(
    private val progress: NumberProgressDialog?,
    private val state: Ref.IntRef,
    private val context: Context,
    private val onDone: () -> Unit
) : (AppHelper) -> Unit {
    override fun invoke(helper: AppHelper) {
        progress?.updateProgress(0)
        when (state.element) {
            1 -> {
                Toast.makeText(
                    context,
                    "Подождите, идет восстановление данных с аккаунта!",
                    Toast.LENGTH_SHORT
                ).show()
                AppHelper.restoreFromAccount(context, 1, progress, onDone)
            }
            2 -> {
                Toast.makeText(
                    context,
                    "Подождите, идет синхронизация данных с аккаунтом!",
                    Toast.LENGTH_SHORT
                ).show()
                AppHelper.syncWithAccount(context, progress, onDone)
            }
            else -> {
                val items = arrayOf<CharSequence>(
                    "Восстановить данные с аккаунта SeasonHit",
                    "Синхронизировать текущие данные",
                    "Ничего не делать"
                )
                val builder = AlertDialog.Builder(context)

                builder.setTitle("Выберите действие")
                builder.setItems(items) { _, i ->
                    when (i) {
                        0 -> AppHelper.restoreFromAccount(context, progressDialog = progress, function = onDone)
                        1 -> AppHelper.syncWithAccount(context, progress, onDone)
                        2 -> {
                            onDone()
                            progress?.dismissDialog()
                        }
                    }
                }
                builder.setCancelable(true)

                // create and show alert dialog
                builder.show()
            }
        }
    }
}
