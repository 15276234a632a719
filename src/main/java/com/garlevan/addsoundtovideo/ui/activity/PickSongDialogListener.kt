/*
 * Dialog listener whose positive button reopens the audio picker through the activity's pickSong,
 * after calling the interface's onPositiveClick.
 */
package com.garlevan.addsoundtovideo.ui.activity

import android.content.DialogInterface
import unnamed.DialogActionListener

class PickSongDialogListener(private val activity: SongEditorActivity) : DialogActionListener {
    override fun onPositiveClick(dialog: DialogInterface?) {
        super.onPositiveClick(dialog)
        activity.pickSong()
    }
}
