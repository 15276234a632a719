/*
 * Dialog listener that finishes the given editor activity when the positive button is pressed,
 * after calling the interface's onPositiveClick.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import unnamed.DialogActionListener

class FinishOnDismissListener(private val activity: SongEditorActivity) : DialogActionListener {
    override fun onPositiveClick(dialog: DialogInterface?) {
        super.onPositiveClick(dialog)
        activity.finish()
    }
}
