/*
 * The setters store options that only show() reads. Each show() makes a new Snackbar, so one
 * builder can be shown more than once.
 */
package unnamed

import android.app.Activity
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar

/**
 * Fluent builder of a Material Snackbar styled by its type.
 */
class SnackbarBuilder private constructor(private val activity: Activity, private val type: SnackbarType) {
    /**
     * The defaults are: swipeable, normal width, LENGTH_LONG, the activity's content view as
     * anchor, and an empty message.
     */
    private var dismissible = true
    private var fullWidth = false
    private var durationMs = Snackbar.LENGTH_LONG
    private var parent: ViewGroup? = null
    private var message = ""

    /**
     * Whether the bar can be swiped away.
     */
    fun setDismissible(dismissible: Boolean): SnackbarBuilder = apply { this.dismissible = dismissible }

    /**
     * Whether the bar spans the whole width of its parent.
     */
    fun setFullWidth(full: Boolean): SnackbarBuilder = apply { fullWidth = full }

    /**
     * The value is passed straight to Snackbar.make, so the Snackbar.LENGTH_* constants work as
     * well as milliseconds.
     */
    fun setDurationMs(ms: Int): SnackbarBuilder = apply { durationMs = ms }

    fun anchorTo(parent: ViewGroup): SnackbarBuilder = apply { this.parent = parent }

    fun setMessage(message: String): SnackbarBuilder = apply { this.message = message }

    fun show() {
        // Without anchorTo, the activity's content view is the anchor from which Snackbar finds
        // its parent.
        val anchor: View = parent ?: activity.findViewById(android.R.id.content)
        val snackbar = Snackbar.make(anchor, message, durationMs)
        // The background is tinted with the type's colour rather than replaced, so the bar keeps
        // its shape.
        snackbar.view.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(activity, type.colorRes))
        if (!dismissible) {
            // A behavior whose canSwipeDismissView returns false turns off swipe dismissal; the
            // bar still leaves when its duration ends.
            snackbar.behavior = object : BaseTransientBottomBar.Behavior() {
                override fun canSwipeDismissView(child: View): Boolean = false
            }
        }
        if (fullWidth) {
            // The layout params are changed and then assigned back, so the view lays itself out
            // again at full width.
            snackbar.view.layoutParams = snackbar.view.layoutParams.apply { width = ViewGroup.LayoutParams.MATCH_PARENT }
        }
        snackbar.show()
    }

    companion object {
        fun create(activity: Activity, type: SnackbarType): SnackbarBuilder = SnackbarBuilder(activity, type)
    }
}
