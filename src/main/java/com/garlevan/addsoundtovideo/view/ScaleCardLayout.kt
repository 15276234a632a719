/*
 * Card that sizes itself to a fixed width-to-height ratio read from attributes, defaulting to 720
 * by 480. onMeasure fits the largest box of that ratio inside the offered width and height, then
 * measures the card exactly to it.
 */
package com.garlevan.addsoundtovideo.view

import android.content.Context
import android.util.AttributeSet
import androidx.cardview.widget.CardView
import com.garlevan.add.music.to.video.R

class ScaleCardLayout(context: Context, attributeSet: AttributeSet) : CardView(context, attributeSet) {
    /**
     * Used only as fallbacks when an attribute is absent; init always overwrites the starting
     * ratio values below.
     */
    private var defaultRatioWidth = 720
    private var defaultRatioHeight = 480
    private var ratioHeight = 450
    private var ratioWidth = 640

    init {
        readAttributes(context, attributeSet)
    }

    private fun readAttributes(context: Context, attributeSet: AttributeSet) {
        context.obtainStyledAttributes(attributeSet, R.styleable.ScaleCardLayout).apply {
            try {
                ratioWidth = getInt(1, defaultRatioWidth)
                ratioHeight = getInt(0, defaultRatioHeight)
            } finally {
                recycle()
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (ratioHeight == ratioWidth) super.onMeasure(widthMeasureSpec, widthMeasureSpec)
        // Despite the names, verticalSize carries the width and horizontalSize the height.
        var verticalSize = MeasureSpec.getSize(widthMeasureSpec)
        var horizontalSize = MeasureSpec.getSize(heightMeasureSpec)
        // An unspecified height (as in a scrolling container) bounds nothing, so it follows the width.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) horizontalSize = Int.MAX_VALUE
        // e.g. a 720 by 480 ratio and width 900 give height 600; if only 500 is allowed in height,
        // the width becomes 750 instead.
        val scaledHeight = (ratioHeight * verticalSize / ratioWidth.toFloat()).toInt()
        if (scaledHeight > horizontalSize) {
            verticalSize = (ratioWidth * horizontalSize / ratioHeight.toFloat()).toInt()
        } else {
            horizontalSize = scaledHeight
        }
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(verticalSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(horizontalSize, MeasureSpec.EXACTLY)
        )
    }
}
