/*
 * Maps a locale to its text layout direction; Arabic, for example, gives RTL.
 */
package unnamed

import android.text.TextUtils

import java.util.Locale

object LocaleUtils {
    /**
     * Layout direction of the locale's script: 0 (View.LAYOUT_DIRECTION_LTR) or 1 (RTL).
     */
    fun getDirection(locale: Locale): Int = TextUtils.getLayoutDirectionFromLocale(locale)
}
