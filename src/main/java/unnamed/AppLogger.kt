/*
 * log() and debug() both write at debug level and info() at info level, all with the tag passed on
 * unchanged.
 */
package unnamed

import android.util.Log

/**
 * Thin wrapper over android.util.Log; a null message is logged as "null".
 */
object AppLogger {
    fun log(TAG: String?, message: String?) {
        Log.d(TAG, message.toString())
    }

    fun debug(tag: String?, message: String?) {
        Log.d(tag, message.toString())
    }

    fun info(tag: String?, message: String?) {
        Log.i(tag, message.toString())
    }
}
