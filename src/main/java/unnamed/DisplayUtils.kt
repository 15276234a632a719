/*
 * Converts dp to pixels, truncating: 1.5 dp at density 1.5 gives 2.25, returned as 2.
 */
package unnamed

import android.content.Context
import android.util.TypedValue

object DisplayUtils {
    fun dpToPx(context: Context, dp: Number): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()
}
