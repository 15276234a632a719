/*
 * Defers each dialog callback to the interface defaults and also dismisses the dialog after a
 * positive click.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import unnamed.DialogActionListener

class AgreementDialogListener: DialogActionListener {
    override fun onShow(di: DialogInterface?) {
        super.onShow(di)
    }

    override fun onCancel(di: DialogInterface?) {
        super.onCancel(di)
    }

    override fun onPositiveClick(di: DialogInterface?) {
        super.onPositiveClick(di)
        // The null check skips dismissal when the callback receives no dialog.
        di?.dismiss()
    }

    override fun onNegativeClick(di: DialogInterface?, which: Int) {
        super.onNegativeClick(di, which)
    }
}
