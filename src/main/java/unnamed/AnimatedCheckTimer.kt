/*
 * Each start() posts its own callback and nothing removes it, so two calls give two onFinished()
 * calls; with a null drawable only the delay runs.
 */
package unnamed

import android.graphics.drawable.Animatable
import android.os.Handler

/**
 * Starts an animated drawable (if any) and tells the callback, on the handler, once delayMs has
 * passed.
 */
class AnimatedCheckTimer(
    private val drawable: Animatable?,
    private val handler: Handler,
    private val callback: Callback
) {
    interface Callback {
        fun onFinished()
    }

    fun start(delayMs: Long) {
        drawable?.start()
        handler.postDelayed({ callback.onFinished() }, delayMs)
    }
}
