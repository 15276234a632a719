/*
 * The setters store values and return the builder for chaining; build() copies them into a new
 * GradientDrawable on every call, so later changes don't touch earlier drawables.
 */
package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable

/**
 * Builds a filled rectangle with rounded corners.
 */
class ShapeBuilder(context: Context) {
    /**
     * The defaults give a transparent rectangle (colour 0) with square corners.
     */
    private var color = 0
    private var cornerRadius = 0

    fun setColor(color: Int): ShapeBuilder {
        this.color = color
        return this
    }

    /**
     * px is the corner radius in pixels.
     */
    fun setCornerRadius(px: Int): ShapeBuilder {
        this.cornerRadius = px
        return this
    }

    fun build(): Drawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // this@ShapeBuilder is needed because inside apply, color and cornerRadius would name
            // the drawable's own members.
            setColor(this@ShapeBuilder.color)
            cornerRadius = this@ShapeBuilder.cornerRadius.toFloat()
        }
    }
}
