/*
 * Wraps the system ConnectivityManager, obtained through from(context), to answer whether the
 * device is online.
 */
package unnamed

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Tells whether the device currently has a network connection.
 */
class NetworkChecker private constructor(private val connectivityManager: ConnectivityManager) {
    /**
     * True when the active network offers internet access (or, where its capabilities are not
     * reported, when it is connected).
     */
    fun isConnected(): Boolean {
        // No active network means offline, and the older API is not consulted.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        if (capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true
        }
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    companion object {
        fun from(context: Context): NetworkChecker =
            NetworkChecker(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
    }
}
