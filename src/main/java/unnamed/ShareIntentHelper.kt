/*
 * Both methods build their send intent with ShareUtils.streamIntent. shareToApp pins it to one
 * package and reports a missing app with a toast instead of a chooser. shareVideo adds caption
 * text and always goes through a titled chooser.
 */
package unnamed

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.widget.Toast

import com.garlevan.add.music.to.video.R

/**
 * Shares a video file through its FileProvider URI, either to one app or through a chooser.
 */
object ShareIntentHelper {
    /**
     * Sends the file to the app packageName; when that app is missing, a toast names it by
     * appLabel.
     */
    fun shareToApp(activity: Activity, path: String, mimeType: String?, packageName: String, appLabel: String) {
        val intent = ShareUtils.streamIntent(activity, path, mimeType ?: "video/*").setPackage(packageName)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // appLabel is substituted into the app_not_installed_msg string.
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
        val intent = ShareUtils.streamIntent(activity, path, "video/*").putExtra(Intent.EXTRA_TEXT, text)
        // No catch here: the chooser itself handles the case where no app can receive the file.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_vid_via_label)))
    }
}
