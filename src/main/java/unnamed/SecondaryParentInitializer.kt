/*
 * Factory function returning a new plain View in the progress view's context on every invoke().
 */
package unnamed

import android.view.View

import com.garlevan.addsoundtovideo.view.HorizontalProgressView

/**
 * Creates the fill view of a HorizontalProgressView.
 */
class SecondaryParentInitializer(private val view: HorizontalProgressView) : () -> View {
    override fun invoke(): View = View(view.context)
}
