package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

import java.io.File

object RepostUtils {
    private const val INSTAGRAM_PACKAGE = "com.instagram.android"

    /**
     * Reposts the saved file to Instagram; without Instagram the system chooser opens instead.
     */
    fun repost(context: Context, mimeType: String, path: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(context, File(path)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            context.startActivity(Intent(intent).setPackage(INSTAGRAM_PACKAGE))
        } catch (e: ActivityNotFoundException) {
            context.startActivity(Intent.createChooser(intent, null))
        }
    }
}
