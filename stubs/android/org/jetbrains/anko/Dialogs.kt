// Stand-in for Anko Commons (org.jetbrains.anko:anko-commons, not served): the dialog helpers the
// app calls, built on the platform dialogs.
package org.jetbrains.anko

import android.app.ProgressDialog
import android.content.Context

fun Context.indeterminateProgressDialog(message: CharSequence? = null, title: CharSequence? = null): ProgressDialog =
    ProgressDialog(this).apply {
        isIndeterminate = true
        if (message != null) setMessage(message)
        if (title != null) setTitle(title)
        show()
    }
