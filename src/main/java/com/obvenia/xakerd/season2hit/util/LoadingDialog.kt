/*
 * Shows a modal, title-less dialog holding only a spinning progress indicator centered on a
 * transparent full-window background. The constructor builds the view once, and callers then
 * switch it on and off with showDialog and dismissDialog, optionally loosening cancellation first
 * through the setters.
 */
package com.obvenia.xakerd.season2hit.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.ProgressBar
import android.widget.RelativeLayout

class LoadingDialog(context: Context) {

    private val progressBar: ProgressBar
    private val dialog = Dialog(context)

    init {
        // The no-title feature must be requested before setContentView below, because window
        // features cannot be requested once content is added.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // The back button cannot close the dialog until setDialogCancelable(true) is called.
        dialog.setCancelable(false)
        val layout = RelativeLayout(context)
        val rlp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        layout.layoutParams = rlp
        progressBar = ProgressBar(context)
        val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.layoutParams = layoutParams
        layout.addView(progressBar)
        dialog.window!!.setContentView(layout, rlp)
        // With a transparent background only the spinner is visible, with no dialog frame around
        // it.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun showDialog() {
        // The isShowing check makes repeated calls harmless.
        if (dialog != null && !dialog.isShowing) {
            dialog.show()
        }
    }

    fun setDialogCanceledOnTouchOutside(isCancelable: Boolean) {
        dialog.setCanceledOnTouchOutside(isCancelable)
    }

    fun setDialogCancelable(isCancelable: Boolean) {
        dialog.setCancelable(isCancelable)
    }

    fun setDialogCancelListener(listener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(listener)
    }

    fun dismissDialog() {
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }
}
