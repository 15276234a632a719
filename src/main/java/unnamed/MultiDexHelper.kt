package unnamed

import android.content.Context

object MultiDexHelper {
    /**
     * The app's minSdk is 24, where the runtime loads every dex file natively, so there is nothing
     * to install.
     */
    fun install(context: Context) {}
}
