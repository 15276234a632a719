package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast

import com.garlevan.add.music.to.video.R

import java.io.File

/**
 * Shares a video file through its FileProvider URI, either to one app or through a chooser.
 */
object ShareIntentHelper {

    private fun streamIntent(activity: Activity, path: String, mimeType: String?): Intent {
        val uri = FileUtils.getFileUri(activity, File(path))
        return Intent(Intent.ACTION_SEND)
            .setType(mimeType ?: "video/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    /**
     * Sends the file to the app packageName; when that app is missing, a toast names it by
     * appLabel.
     */
    fun shareToApp(activity: Activity, path: String, mimeType: String?, packageName: String, appLabel: String) {
        val intent = streamIntent(activity, path, mimeType).setPackage(packageName)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                activity.getString(R.string.app_not_installed_msg, appLabel),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Sends the file with text through the system chooser.
     */
    fun shareVideo(activity: Activity, path: String, text: String) {
        val intent = streamIntent(activity, path, "video/*").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_vid_via_label)))
    }
}
