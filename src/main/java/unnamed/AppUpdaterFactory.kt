package unnamed

import android.content.Context
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener

typealias AppUpdater = AppUpdateManager

typealias InstallStateListener = InstallStateUpdatedListener

/**
 * Play in-app updates.
 */
object AppUpdaterFactory {
    fun create(context: Context): AppUpdater = AppUpdateManagerFactory.create(context)
}
