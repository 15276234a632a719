/*
 * Factory function whose invoke() returns a new TextView with default styling, created in the
 * progress view's context.
 */
package unnamed

import android.widget.TextView

import com.garlevan.addsoundtovideo.view.HorizontalProgressView

/**
 * Creates the "N%" label of a HorizontalProgressView.
 */
class ProgressTextInitializer(private val view: HorizontalProgressView) : () -> TextView {
    override fun invoke(): TextView = TextView(view.context)
}
