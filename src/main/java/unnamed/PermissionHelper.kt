/*
 * Picks the storage permission set for the running API level and checks it.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * The media/storage read permissions the app needs: READ_MEDIA_VIDEO and READ_MEDIA_AUDIO from
 * API 33, READ_EXTERNAL_STORAGE below (plus WRITE_EXTERNAL_STORAGE up to API 28).
 */
object PermissionHelper {
    fun hasStoragePermissions(context: Context): Boolean =
        storagePermissions().all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun isAllGranted(results: IntArray): Boolean =
        results.isNotEmpty() && results.all { it == PackageManager.PERMISSION_GRANTED }

    internal fun storagePermissions(): Array<String> = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ->
            arrayOf(Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO)
        // API 29 to 32 fall to the else branch and ask only for read access.
        Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ->
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        else -> arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
    }
}
