/*
 * Single entry point that hands off to StoreHelper for the developer page.
 */
package unnamed

import android.content.Context

object OurAppsLauncher {
    /**
     * Opens the developer's page in the store, which lists the developer's other apps.
     */
    fun open(context: Context) {
        StoreHelper.goToGooglePlayDeveloperPage(context)
    }
}
