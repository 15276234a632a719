/*
 * Starts an activity from a view with a scale-up animation. It looks for the hosting activity
 * first so the launch can start from that activity.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.view.View
import androidx.core.app.ActivityOptionsCompat

/**
 * Starts the intent with a scale-up transition from this view.
 */
fun View.transitToActivity(intent: Intent) {
    // The animation grows from the view's own bounds, from 0,0 to width by height relative to the
    // view.
    val options = ActivityOptionsCompat.makeScaleUpAnimation(this, 0, 0, width, height).toBundle()
    // The view's context may wrap no activity at all, so the content view's context is tried as a
    // second route.
    val activity = findHostActivity(context) ?: findHostActivity(rootView.findViewById<View>(android.R.id.content)?.context)
    if (activity != null) {
        activity.startActivity(intent, options)
    } else {
        // Starting from a context that is not an activity requires FLAG_ACTIVITY_NEW_TASK, and
        // copying the intent keeps the caller's intent free of that flag.
        context.startActivity(Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), options)
    }
}

/**
 * The activity the context belongs to (unwrapping ContextWrappers), or null.
 */
internal fun findHostActivity(context: Context?): Activity? {
    var current: Context? = context
    // Walks baseContext links until an Activity turns up; reaching a context that is not a
    // ContextWrapper, or null, ends the walk with null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
