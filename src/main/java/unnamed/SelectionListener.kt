/*
 * Callback for the song picker; the Intent passed may be null.
 */
package unnamed

import android.content.Intent

/**
 * Told when a song has been chosen; the choice itself is read from SongToVideoApp.
 */
interface SelectionListener {
    fun onMusicSelected(intent: Intent?)
}
