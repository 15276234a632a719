/*
 * Groups three view helpers. of wraps a view in a Press whose then plays a shrink-and-restore
 * animation before running an action. registerForBroadCast fades a view in, and clip hands off to
 * OurAppsLauncher.
 */
package unnamed

import android.content.Context
import android.view.View

/**
 * Click and banner helpers: a press animation followed by an action, the banner container's
 * entrance, and the fallback after an ad-icon ad reported no ad.
 */
object ViewClipper {
    private const val PRESS_DURATION_MS = 80L
    private const val FADE_IN_DURATION_MS = 300L

    /**
     * A null view is allowed; then runs the action at once in that case.
     */
    fun of(view: View?): Press = Press(view)

    /**
     * Fades the banner container in; its ad listener decides whether it stays visible.
     */
    fun registerForBroadCast(view: View) {
        // Starting from alpha 0 makes the 300 ms fade visible even if the view was already
        // showing.
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(FADE_IN_DURATION_MS).start()
    }

    /**
     * Runs when an ad-icon ad had nothing to show: opens the developer's other apps instead, so a
     * tap on the ad icon always leads somewhere.
     */
    fun clip(context: Context) {
        OurAppsLauncher.open(context)
    }

    class Press(private val view: View?) {
        /**
         * Plays a short press-and-release animation on the view, then runs the action once on the
         * main thread. Without a view the action runs at once.
         */
        fun then(action: () -> Unit) {
            val target = view
            if (target == null) {
                action()
                return
            }
            // Cancelling first stops a press still playing from an earlier tap; a cancelled
            // animation skips its end action, so only the latest tap's action runs.
            target.animate().cancel()
            // Two 80 ms steps, down to 92% and back to 100%, so the action starts about 160 ms
            // after the call.
            target.animate().scaleX(0.92f).scaleY(0.92f).setDuration(PRESS_DURATION_MS).withEndAction {
                target.animate().scaleX(1f).scaleY(1f).setDuration(PRESS_DURATION_MS).withEndAction {
                    action()
                }.start()
            }.start()
        }
    }
}
