/*
 * Returns MediaStore's content URI for audio on the external volume.
 */
package unnamed

import android.net.Uri
import android.provider.MediaStore

/**
 * Every caller uses this object for audio rows, so it gives the audio collection despite its name
 * (AudioUriProvider gives the video collection).
 */
object VideoUriProvider {
    fun getUri(): Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
}
