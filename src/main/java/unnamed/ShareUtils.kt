package unnamed

import android.content.Context
import android.content.Intent

import java.io.File

object ShareUtils {
    /**
     * System chooser titled chooserTitle for sending the file (FileProvider URI, read grant).
     */
    fun shareFile(context: Context, path: String, mimeType: String, chooserTitle: String) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType(mimeType)
            .putExtra(Intent.EXTRA_STREAM, FileUtils.getFileUri(context, File(path)))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    }
}
