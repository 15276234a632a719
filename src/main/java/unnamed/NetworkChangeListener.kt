/*
 * Single callback interface for connectivity change broadcasts.
 */
package unnamed

import android.content.Context
import android.content.Intent

/**
 * Told by NetworkStateReceiver about every connectivity change.
 */
interface NetworkChangeListener {
    fun onConnectivityChanged(context: Context?, intent: Intent?)
}
