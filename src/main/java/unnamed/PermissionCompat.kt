package unnamed

import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionCompat {
    fun shouldShowRationale(activity: Activity, permission: String): Boolean =
        ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
}
