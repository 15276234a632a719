/*
 * Runs a permission request that escalates to the settings page. The host calls requestPermission
 * and routes the system result to onPermissionsResult. The refusedForGood flag set there decides
 * whether the next request shows the system dialog or launches settings. checkAfterSettings runs
 * when settings returns and reports through the same two abstract callbacks.
 */
package unnamed

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

/**
 * Asks for the media/storage permissions (as PermissionHelper lists them) on behalf of `host`,
 * which forwards onRequestPermissionsResult to onPermissionsResult. Once the request has been
 * refused for good (the system no longer shows its dialog), the next request opens the app's
 * settings page through `launcher` and checks again on return.
 */
abstract class PermissionHandler(host: AppCompatActivity, launcher: ResultLauncher<Intent, ActivityResult>) {
    private val permissionHost = host
    private val settingsLauncher = launcher
    private var refusedForGood = false

    init {
        // Registered at construction, so every return from settings ends in a fresh permission
        // check.
        settingsLauncher.onResult = { checkAfterSettings() }
    }

    abstract fun onPermissionGranted(code: Int)

    abstract fun onPermissionDenied(code: Int)

    fun requestPermission() {
        if (refusedForGood) {
            settingsLauncher.launch(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", permissionHost.packageName, null))
            )
        } else {
            ActivityCompat.requestPermissions(permissionHost, PermissionHelper.storagePermissions(), REQUEST_CODE)
        }
    }

    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes belong to the host and are ignored.
        if (requestCode != REQUEST_CODE) return
        if (PermissionHelper.isAllGranted(grantResults)) {
            onPermissionGranted(requestCode)
        } else {
            // A denied permission with no rationale flag means the system will suppress its
            // dialog, and one such permission is enough to switch to settings.
            refusedForGood = permissions.indices.any { i ->
                i < grantResults.size && grantResults[i] != PackageManager.PERMISSION_GRANTED &&
                    !ActivityCompat.shouldShowRequestPermissionRationale(permissionHost, permissions[i])
            }
            onPermissionDenied(requestCode)
        }
    }

    private fun checkAfterSettings() {
        if (PermissionHelper.hasStoragePermissions(permissionHost)) {
            // Reset so a later request uses the system dialog again.
            refusedForGood = false
            onPermissionGranted(REQUEST_CODE)
        } else {
            onPermissionDenied(REQUEST_CODE)
        }
    }

    private companion object {
        const val REQUEST_CODE = 4101
    }
}
