/*
 * Singleton holding the remote-configuration start-up hook; initialize has an empty body.
 */
package unnamed

import android.content.Context

object RemoteConfig {
    /**
     * Start-up hook for remote configuration. No remote-config service is part of this build, so
     * nothing is fetched.
     */
    fun initialize(context: Context) {}
}
