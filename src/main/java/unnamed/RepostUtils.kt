/*
 * Shares one saved file through a single send intent, which is first pinned to one app and then
 * offered to all apps.
 */
package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent

object RepostUtils {
    private const val INSTAGRAM_PACKAGE = "com.instagram.android"

    /**
     * Reposts the saved file to Instagram; without Instagram the system chooser opens instead.
     */
    fun repost(context: Context, mimeType: String, path: String) {
        val intent = ShareUtils.streamIntent(context, path, mimeType)
        try {
            // A copy is pinned to the package, so the original intent given to the chooser on
            // failure stays unpinned and any app can receive it.
            context.startActivity(Intent(intent).setPackage(INSTAGRAM_PACKAGE))
        } catch (e: ActivityNotFoundException) {
            // A null title leaves the chooser with its default heading.
            context.startActivity(Intent.createChooser(intent, null))
        }
    }
}
