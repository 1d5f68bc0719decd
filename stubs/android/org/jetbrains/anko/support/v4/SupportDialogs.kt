// Stand-in for Anko's support-library module (org.jetbrains.anko:anko-support-v4-commons, not
// served): the fragment forms of the dialogs, toasts and startActivity, run on the fragment's
// activity.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.DialogInterface
import android.widget.Toast
import androidx.fragment.app.Fragment
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.alert
import org.jetbrains.anko.selector
import org.jetbrains.anko.startActivity

fun Fragment.alert(
    message: CharSequence,
    title: CharSequence? = null,
    init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> = requireActivity().alert {
    this.message = message
    if (title != null) {
        this.title = title
    }
    init?.invoke(this)
}

fun Fragment.selector(title: CharSequence? = null, items: List<CharSequence>, onClick: (DialogInterface, Int) -> Unit) =
    requireActivity().selector(title, items, onClick)

fun Fragment.toast(message: CharSequence): Toast =
    Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).apply { show() }

fun Fragment.longToast(message: CharSequence): Toast =
    Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).apply { show() }

fun Fragment.longToast(message: Int): Toast =
    Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).apply { show() }

inline fun <reified T : Activity> Fragment.startActivity() = requireActivity().startActivity<T>()
