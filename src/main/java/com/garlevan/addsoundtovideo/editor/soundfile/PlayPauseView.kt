/*
 * Draws its own play or pause glyph from one boolean that only setPlaying and toggle change, and
 * each of them redraws. It measures to 56 dp plus padding unless the parent fixes the size, and
 * onDraw fits the circle and the glyph into the padded content area.
 */
package com.garlevan.addsoundtovideo.editor.soundfile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.garlevan.add.music.to.video.R

/**
 * A round button showing a pause glyph while playing and a play glyph otherwise. Without a
 * background of its own it draws a circle in the primary colour.
 */
class PlayPauseView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private var playing = false
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.colorPrimary) }
    private val path = Path()

    init {
        // Makes it take clicks and pressed state; the glyph switches only when a caller calls
        // toggle or setPlaying.
        isClickable = true
    }

    fun setPlaying(playing: Boolean) {
        this.playing = playing
        invalidate()
    }

    fun toggle() {
        playing = !playing
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize keeps this size under UNSPECIFIED, caps it under AT_MOST and replaces it
        // under EXACTLY.
        val size = (DEFAULT_SIZE_DP * resources.displayMetrics.density).toInt()
        setMeasuredDimension(
            resolveSize(size + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(size + paddingTop + paddingBottom, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val contentWidth = width - paddingLeft - paddingRight
        val contentHeight = height - paddingTop - paddingBottom
        val cx = paddingLeft + contentWidth / 2f
        val cy = paddingTop + contentHeight / 2f
        // Fits the smaller side: content 112 by 80 px gives radius 40.
        val radius = Math.min(contentWidth, contentHeight) / 2f
        if (background == null) {
            canvas.drawCircle(cx, cy, radius, circlePaint)
        }
        // The glyph box is 0.8 of the radius: radius 40 gives size 32, so pause bars 9.6 px wide
        // with an 8 px gap, 27.2 px across in all, centred on cx.
        val size = radius * 0.8f
        if (playing) {
            val barWidth = size * 0.3f
            val gap = size * 0.25f
            canvas.drawRect(cx - gap / 2 - barWidth, cy - size / 2, cx - gap / 2, cy + size / 2, glyphPaint)
            canvas.drawRect(cx + gap / 2, cy - size / 2, cx + gap / 2 + barWidth, cy + size / 2, glyphPaint)
        } else {
            // The triangle is shifted right so that it looks centred.
            path.reset()
            path.moveTo(cx - size * 0.35f, cy - size / 2)
            path.lineTo(cx - size * 0.35f, cy + size / 2)
            path.lineTo(cx + size * 0.5f, cy)
            path.close()
            canvas.drawPath(path, glyphPaint)
        }
    }

    companion object {
        private const val DEFAULT_SIZE_DP = 56
    }
}
