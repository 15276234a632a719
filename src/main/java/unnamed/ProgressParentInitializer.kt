/*
 * Factory function whose invoke() builds a new, empty RelativeLayout in the progress view's
 * context, so two calls yield two layouts.
 */
package unnamed

import android.widget.RelativeLayout

import com.garlevan.addsoundtovideo.view.HorizontalProgressView

/**
 * Creates the layout inside a HorizontalProgressView's card that holds the fill and the label.
 */
class ProgressParentInitializer(private val view: HorizontalProgressView) : () -> RelativeLayout {
    override fun invoke(): RelativeLayout = RelativeLayout(view.context)
}
