/*
 * Dialog listener whose positive button calls the interface's onPositiveClick and then dismisses
 * the dialog, skipping a null dialog.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import unnamed.DialogActionListener

class DialogDismissListener : DialogActionListener {
    override fun onPositiveClick(dialog: DialogInterface?) {
        super.onPositiveClick(dialog)
        dialog?.dismiss()
    }
}
