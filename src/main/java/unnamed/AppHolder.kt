/*
 * Holds one Application set by initialize(); context(), dpToPx() and spToPx() throw
 * UninitializedPropertyAccessException if called before it. dpToPx(16) on a density-2.0 screen
 * gives 32f, and spToPx also applies the user's font scale.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.util.TypedValue

/**
 * Keeps the Application for code that has no Context of its own.
 */
object AppHolder {
    private lateinit var application: Application

    fun initialize(app: Application) {
        application = app
    }

    fun context(): Context = application

    fun dpToPx(dp: Int): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), application.resources.displayMetrics)

    fun spToPx(sp: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, application.resources.displayMetrics)
}
