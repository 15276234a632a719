/*
 * Wraps the editor's save step as a no-argument function; invoking it calls saveSongToFile on the
 * given activity.
 */
package com.garlevan.addsoundtovideo.ui.activity

class ApplyClickAction(private val activity: SongEditorActivity) : () -> Unit {
    override fun invoke() {
        applyEdit()
    }

    private fun applyEdit() {
        activity.saveSongToFile()
    }
}
