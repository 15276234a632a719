/*
 * Stateless object whose single call takes a Context and returns without using it.
 */
package unnamed

import android.content.Context

object AnalyticsHelper {
    /**
     * Start-up hook for analytics. No analytics service is part of this build, so nothing is started.
     */
    fun initialize(context: Context) {}
}
