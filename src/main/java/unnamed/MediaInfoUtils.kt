/*
 * Reads the width and height that a video file's metadata reports, without decoding frames.
 */
package unnamed

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

import java.io.File

object MediaInfoUtils {
    /**
     * (width, height) of the video; a side the file does not report is 0.
     */
    fun getVideoResolution(file: File, context: Context): Pair<Int, Int> {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.fromFile(file))
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            return Pair(width, height)
        } finally {
            // Releases the native retriever even when setDataSource throws, and the exception
            // still reaches the caller.
            retriever.release()
        }
    }
}
