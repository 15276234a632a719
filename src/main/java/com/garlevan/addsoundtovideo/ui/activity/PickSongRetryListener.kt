/*
 * Same behavior as PickSongDialogListener: a positive click calls the interface's onPositiveClick,
 * then reopens the audio picker via pickSong; showLoadError uses it for its retry dialog.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import unnamed.DialogActionListener

class PickSongRetryListener(private val activity: SongEditorActivity) : DialogActionListener {
    override fun onPositiveClick(dialog: DialogInterface?) {
        super.onPositiveClick(dialog)
        activity.pickSong()
    }
}
