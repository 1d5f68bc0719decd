/*
 * Empties the app's history, favourite and mark tables on a background thread, then restores from
 * the account or ends the flow. All eight deletes run in one database transaction, so they either
 * all take effect or none does. Only after a successful commit does it hand over to
 * AppHelper.restoreFromAccount on the UI thread. In every other case it calls onFinished and
 * dismisses the dialog itself.
 */
package com.obvenia.xakerd.season2hit.util

import android.content.Context
import com.obvenia.xakerd.season2hit.database
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class ClearTablesAction(

    private val context : Context,
    private val dialog: NumberProgressDialog?,
    private val onFinished : () -> Unit

) {

    fun runClearTables() {

        doAsync {

            context.database.use {

                // Set only after every delete has returned, so the finally block can tell a full
                // clear from an interrupted one.
                var success = false

                try {

                    beginTransaction()

                    val tables = arrayOf(
                        "Favorite",
                        "FavoriteMovie",
                        "HistoryMovie",
                        "SeeLater",
                        "MarkMovie",
                        "Mark",
                        "History",
                        "HistoryChanges"
                    )

                    tables.forEach {
                        // Anko's delete with no where clause removes every row of the named table
                        // but keeps the table.
                        delete(it)
                    }

                    success = true
                    setTransactionSuccessful()

                } finally {

                    // Runs on failure too: without setTransactionSuccessful the transaction is
                    // rolled back, so a throw midway leaves every table as it was.
                    endTransaction()

                    uiThread {

                        if (success) AppHelper.restoreFromAccount(context,2, dialog, onFinished)
                        else {

                            onFinished()

                            dialog?.dismissDialog()

                        }
                    }
                }

            }

        }

    }

}
