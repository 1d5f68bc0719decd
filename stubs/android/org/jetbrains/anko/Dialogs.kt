// Stand-in for Anko Commons (org.jetbrains.anko:anko-commons, not served): the dialog helpers the
// app calls, built on the platform dialogs.
package org.jetbrains.anko

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Takes no init block, unlike Anko, which runs an optional init on the dialog before show().
 */
fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null): ProgressDialog =
    ProgressDialog(this).apply {
        isIndeterminate = true
        if (message != null) setMessage(message)
        if (title != null) setTitle(title)
        show()
    }

/**
 * An alert dialog put together in a block: title, message and buttons, then show().
 */
interface AlertBuilder<out D : DialogInterface> {
    val ctx: Context
    var title: CharSequence
    var message: CharSequence
    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit)
    fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit)
    fun show(): D
}

class AndroidAlertBuilder(override val ctx: Context) : AlertBuilder<AlertDialog> {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * The title and message getters return the last value set here, while Anko's getters throw.
     */
    override var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    override var message: CharSequence = ""
        set(value) {
            field = value
            builder.setMessage(value)
        }

    override fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    override fun neutralPressed(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNeutralButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    override fun show(): AlertDialog = builder.show()
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AndroidAlertBuilder(this).apply { init() }

fun AlertBuilder<*>.yesButton(handler: (dialog: DialogInterface) -> Unit) =
    positiveButton(android.R.string.yes, handler)

fun AlertBuilder<*>.noButton(handler: (dialog: DialogInterface) -> Unit) =
    negativeButton(android.R.string.no, handler)

// A dialog listing the items; a tap calls onClick with the item's index and closes the dialog.
fun Context.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) {
    val builder = AlertDialog.Builder(this)
    if (title != null) {
        builder.setTitle(title)
    }
    builder.setItems(items.toTypedArray()) { dialog, which -> onClick(dialog, which) }
    builder.show()
}
