/*
 * Stateless: getUri() returns the same fixed MediaStore collection Uri on every call, with no
 * query made.
 */
package unnamed

import android.net.Uri
import android.provider.MediaStore

/**
 * Every caller uses this object for video rows, so it gives the video collection despite its name
 * (VideoUriProvider gives the audio collection).
 */
object AudioUriProvider {
    fun getUri(): Uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
}
