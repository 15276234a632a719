/*
 * Callback set for dialog events; the empty defaults let an implementer override only the events
 * it handles.
 */
package unnamed

import android.content.DialogInterface

/**
 * Callbacks of a SimpleDialog; every one does nothing by default.
 */
interface DialogActionListener {
    fun onPositiveClick(dialog: DialogInterface?) {}

    /**
     * which is the button or item index the dialog reports.
     */
    fun onNegativeClick(dialog: DialogInterface?, which: Int) {}

    fun onItemClick(dialog: DialogInterface?, which: Int) {}

    fun onShow(dialog: DialogInterface?) {}

    fun onDismiss(dialog: DialogInterface?) {}

    fun onCancel(dialog: DialogInterface?) {}
}
