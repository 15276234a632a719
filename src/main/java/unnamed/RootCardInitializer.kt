/*
 * Factory function returning a new, unstyled CardView in the progress view's context on every
 * invoke().
 */
package unnamed

import androidx.cardview.widget.CardView

import com.garlevan.addsoundtovideo.view.HorizontalProgressView

/**
 * Creates the outer card of a HorizontalProgressView.
 */
class RootCardInitializer(private val view: HorizontalProgressView) : () -> CardView {
    override fun invoke(): CardView = CardView(view.context)
}
