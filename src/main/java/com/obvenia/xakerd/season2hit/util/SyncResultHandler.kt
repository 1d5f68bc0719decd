/*
 * Reacts to the end of a sync, judged by the shared success flag: it dismisses the progress
 * dialog, then on success shows a short toast and calls onDone, and on failure either starts
 * replaceAccountWithLocalData at once when autoCorrectSync is set or offers three choices in a
 * list dialog.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.obvenia.xakerd.season2hit.prefs.AppSettings
import kotlin.jvm.internal.Ref

internal class SyncResultHandler(private val dialog: NumberProgressDialog?, 
									private val success: Ref.BooleanRef, 
									private val context: Context, 
									private val onDone:()->Unit):(AppHelper) -> Unit {
	override fun invoke(helper: AppHelper) {
		onSyncFinished(helper)
	}

	// 0: account data wins, 1: current data wins, 2: leave as is
	private fun showSyncChoice(ctx:Context, dialog:NumberProgressDialog?, function:()->Unit, di: DialogInterface, which: Int) {
                    // The index follows the order of choicesArray, and an index outside 0..2 does
                    // nothing, so onDone is not called.
                    if(which == 0) {
                        AppHelper.replaceAccountWithLocalData(ctx, dialog, function)
                    } else if(which == 1) {
                        AppHelper.replaceLocalWithAccountData(ctx, dialog, function)
                    } else if(which == 2) {
                        function()
                    }
    }

    private fun onSyncFinished(appHelper:AppHelper) {

        dialog?.dismissDialog()
        if (!success.element) {
            dialog?.updateProgress(0)

            if (AppSettings.autoCorrectSync) {

                // onDone is handed to the replacement call rather than called here.
                AppHelper.replaceAccountWithLocalData(context,dialog, {onDone()})

            } else {
                val choicesArray = arrayOf<CharSequence>("Приоритет: Данные на аккаунте SeasonHit", "Приоритет: Текущие данные", "Ничего не делать")

                val builder = AlertDialog.Builder(context)
                builder.setTitle("Ошибка синхронизации")
				builder.setItems(choicesArray, {di: DialogInterface, which: Int ->
					showSyncChoice(context, dialog, {
						onDone()
					}, di, which)
				})
                // Cancelling the list runs no choice, so onDone is not called on that path.
                builder.setCancelable(true)
                builder.show()
            }

        } else {
            val toast = Toast.makeText(context, "Успешно выполнено", Toast.LENGTH_SHORT)
            toast.show()
            onDone()
        }

    }
}
