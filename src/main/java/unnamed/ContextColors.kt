/*
 * Thin wrappers that fetch strings, colours, drawables and pixel sizes from a Context's resources.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Resource lookup by id.
 */
object ContextColors {
    fun getString(context: Context, @StringRes id: Int): String = context.getString(id)

    /**
     * ContextCompat resolves the colour against the context's theme where the platform supports
     * it.
     */
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    /**
     * Rounds the dimension to whole pixels, and a nonzero size gives at least 1 px.
     */
    fun getDimensionPixelSize(context: Context, @DimenRes id: Int): Int = context.resources.getDimensionPixelSize(id)
}
