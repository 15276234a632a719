/*
 * Builds the file send intent used by RepostUtils and ShareIntentHelper, and wraps it in a chooser
 * for general sharing.
 */
package unnamed

import android.content.Context
import android.content.Intent

import java.io.File

object ShareUtils {
    /**
     * ACTION_SEND of the file as a stream (FileProvider URI, read grant).
     */
    fun streamIntent(context: Context, path: String, mimeType: String): Intent =
        Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(context, File(path)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

    /**
     * System chooser titled chooserTitle for sending the file.
     */
    fun shareFile(context: Context, path: String, mimeType: String, chooserTitle: String) {
        // The chooser wraps the stream intent, so its read-grant flag travels to whichever app the
        // user picks.
        context.startActivity(Intent.createChooser(streamIntent(context, path, mimeType), chooserTitle))
    }
}
