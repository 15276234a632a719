/*
 * Creates a Toast with the given text and length but does not show it; callers must call show().
 */
package unnamed

import android.content.Context
import android.widget.Toast

object ToastHelper {
    fun makeText(context: Context, text: String, duration: Int): Toast = Toast.makeText(context, text, duration)
}
