/*
 * Shows the favorites in a dialog where rows can be dragged into a new order, and saves that order
 * only when Save is pressed. The adapter receives this fragment as its DragStartListener and calls
 * onStartDrag, which hands the row to the ItemTouchHelper built in onCreateDialog. Dismissal is
 * forwarded to the host activity when it implements DialogInterface.OnDismissListener.
 */
package com.obvenia.xakerd.season2hit.fragment

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obvenia.xakerd.season2hit.R
import com.obvenia.xakerd.season2hit.prefs.AppSettings

class FavoriteDialogFragment : DialogFragment(), DragStartListener {
    /**
     * Assigned in onCreateDialog. It must exist before any onStartDrag call, which it does because
     * the adapter is only attached after this is set.
     */
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val recyclerView = RecyclerView(requireActivity())
        val adapter = FavoriteEditorAdapter(activity!!, this)

        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)

        val itemTouchHelperCallback = ItemDragCallback(adapter)
        itemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        // Attaching connects ItemDragCallback's move handling to the list, so rows can be dragged.
        itemTouchHelper!!.attachToRecyclerView(recyclerView)

        val dialog = AlertDialog.Builder(activity!!)
            .setView(recyclerView)
            .setPositiveButton(R.string.save) { dialogInterface, which -> onSaveClicked(adapter, dialogInterface, which) }
            .setNegativeButton(R.string.cancel) { dialogInterface, which -> onCancelClicked(dialogInterface, which) }
            .create()
        // Outside taps are ignored, so the dialog only closes through Save or Cancel.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    private fun onSaveClicked(adapter: FavoriteEditorAdapter, dialog: DialogInterface, which: Int) {
        adapter.saveOrder()
        // This flag is set only after saveOrder, so it is not set when Cancel is pressed.
        AppSettings.isFavoriteSorted = true
        dismiss()
    }

    private fun onCancelClicked(dialog: DialogInterface, which: Int) {
        dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        val activity = activity
        // Save and Cancel both pass through here, so the activity is notified the same way for
        // either button.
        if (activity is DialogInterface.OnDismissListener) {
            activity.onDismiss(dialog)
        }
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        itemTouchHelper!!.startDrag(viewHolder)
    }

    companion object
}
