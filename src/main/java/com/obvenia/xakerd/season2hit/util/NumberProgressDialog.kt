/*
 * Shows a modal, title-less dialog holding a NumberProgressBar centered on a transparent
 * background, for reporting numeric progress. The view is built once in the constructor; callers
 * then call showDialog, pass values through updateProgress, and finish with dismissDialog.
 */
package com.obvenia.xakerd.season2hit.util

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ViewGroup
import android.view.Window
import android.widget.RelativeLayout
import com.daimajia.numberprogressbar.NumberProgressBar

class NumberProgressDialog(context: Context) {

    private val progressBar: NumberProgressBar
    private val dialog = Dialog(context)

    init {
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        // The back button cannot close the dialog until setDialogCancelable(true) is called.
        dialog.setCancelable(false)
        val layout = RelativeLayout(context)
        val rlp = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)
        layout.layoutParams = rlp
        progressBar = NumberProgressBar(context)
        val layoutParams = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        progressBar.layoutParams = layoutParams
        layout.addView(progressBar)
        // The match-parent params make the layout fill the window, so CENTER_IN_PARENT puts the
        // bar in the middle of the screen.
        dialog.window!!.setContentView(layout, rlp)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun updateProgress(progress: Int) {
        // Values sent before showDialog or after dismissDialog are dropped rather than stored, so
        // call showDialog before reporting progress.
        if (dialog != null && dialog.isShowing) {
            progressBar.progress = progress
        }
    }

    fun showDialog() {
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

    fun dismissDialog() {
        if (dialog != null && dialog.isShowing) {
            dialog.dismiss()
        }
    }

}
