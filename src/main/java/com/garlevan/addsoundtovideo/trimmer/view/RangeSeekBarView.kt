/*
 * Keeps two percent values and derives every pixel position from them with valueToX, so the only
 * other state is the drag in progress. Touch down picks the nearest usable thumb, each move turns
 * the finger x back into a percent kept on its own side of the other thumb, and up or cancel ends
 * the drag; every phase goes to each registered RangeSeekBarListener with the thumb index and
 * value. Callers set values with setThumbValue and must call updateThumbs to redraw.
 */
package com.garlevan.addsoundtovideo.trimmer.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import unnamed.RangeSeekBarListener

/**
 * Two thumbs that select a range in percent, 0..100, of the track. The track spans the view's
 * width less one thumb width on each side; the left thumb sits just left of the range start and
 * the right thumb just right of the range end, so the thumbs never cover the selected part.
 */
class RangeSeekBarView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The index selects the entries of the value, enabled and visible arrays and is what listeners
     * receive.
     */
    enum class Thumb(val index: Int) { LEFT(0), RIGHT(1) }

    private val density = resources.displayMetrics.density
    /**
     * 16 dp in whole pixels: 48 px at density 3.
     */
    private val thumbWidth = (THUMB_WIDTH_DP * density).toInt()
    private val values = floatArrayOf(0f, 100f)
    /**
     * A disabled thumb is drawn faded and a hidden one not at all; neither can be grabbed.
     */
    private val thumbEnabled = booleanArrayOf(true, true)
    private val thumbVisible = booleanArrayOf(true, true)
    private val listeners = ArrayList<RangeSeekBarListener>()

    /**
     * Index of the thumb being dragged, or -1.
     */
    private var currentThumb = -1

    /**
     * Distance from the finger to the thumb's inner edge at touch down, kept while dragging.
     */
    private var grabOffset = 0f

    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val gripPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.DKGRAY
        strokeWidth = 2 * density
        strokeCap = Paint.Cap.ROUND
    }
    private val shadowPaint = Paint().apply { color = SHADOW_COLOR }
    private val borderPaint = Paint().apply {
        color = Color.WHITE
        strokeWidth = 2 * density
    }
    private val rect = RectF()

    init {
        isFocusable = true
    }

    fun setThumbLeftEnable(b: Boolean) {
        thumbEnabled[Thumb.LEFT.index] = b
        invalidate()
    }

    fun setThumbLeftVisible(b: Boolean) {
        thumbVisible[Thumb.LEFT.index] = b
        invalidate()
    }

    fun setThumbRightEnable(b: Boolean) {
        thumbEnabled[Thumb.RIGHT.index] = b
        invalidate()
    }

    fun setThumbRightVisible(b: Boolean) {
        thumbVisible[Thumb.RIGHT.index] = b
        invalidate()
    }

    fun addOnRangeSeekBarListener(listener: RangeSeekBarListener) {
        listeners.add(listener)
    }

    /**
     * In pixels; known from construction on, before the first layout.
     */
    fun getThumbWidth(): Int {
        return thumbWidth
    }

    /**
     * @param index Thumb.LEFT.index or Thumb.RIGHT.index.
     * @param value Percent of the track, 0..100.
     */
    fun setThumbValue(index: Int, value: Float) {
        // Not clamped to 0..100 or to the other thumb, and not redrawn until updateThumbs.
        values[index] = value
    }

    /**
     * Redraws the thumbs at the values set with setThumbValue.
     */
    fun updateThumbs() {
        invalidate()
    }

    /**
     * At width 1000 with 48 px thumbs the track is 904 px.
     */
    private fun trackWidth(): Float = (width - 2 * thumbWidth).toFloat()

    /**
     * With those numbers 50 % lands at 48 + 452 = 500 px.
     */
    private fun valueToX(value: Float): Float = thumbWidth + trackWidth() * value / 100f

    private fun xToValue(x: Float): Float {
        val track = trackWidth()
        // Before layout the track has no width, and every x maps to 0.
        if (track <= 0f) return 0f
        return ((x - thumbWidth) * 100f / track).coerceIn(0f, 100f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // suggestedMinimumWidth is the larger of the view's minimum width and its background's
        // width.
        val minWidth = paddingLeft + paddingRight + suggestedMinimumWidth
        val minHeight = paddingTop + paddingBottom + (DEFAULT_HEIGHT_DP * density).toInt()
        setMeasuredDimension(
            resolveSizeAndState(minWidth, widthMeasureSpec, 0),
            resolveSizeAndState(minHeight, heightMeasureSpec, 0)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val left = valueToX(values[Thumb.LEFT.index])
        val right = valueToX(values[Thumb.RIGHT.index])
        val h = height.toFloat()

        // Darkens the parts of the track outside the range.
        canvas.drawRect(thumbWidth.toFloat(), 0f, left, h, shadowPaint)
        canvas.drawRect(right, 0f, (width - thumbWidth).toFloat(), h, shadowPaint)

        val half = borderPaint.strokeWidth / 2
        // Inset by half the stroke so the lines lie wholly inside the view.
        canvas.drawLine(left, half, right, half, borderPaint)
        canvas.drawLine(left, h - half, right, h - half, borderPaint)

        if (thumbVisible[Thumb.LEFT.index]) {
            // The left thumb ends at the range start and the right one begins at the range end.
            drawThumb(canvas, left - thumbWidth, thumbEnabled[Thumb.LEFT.index])
        }
        if (thumbVisible[Thumb.RIGHT.index]) {
            drawThumb(canvas, right, thumbEnabled[Thumb.RIGHT.index])
        }
    }

    private fun drawThumb(canvas: Canvas, x: Float, enabled: Boolean) {
        // Disabled thumbs are drawn at alpha 110 of 255.
        val alpha = if (enabled) 255 else 110
        thumbPaint.alpha = alpha
        gripPaint.alpha = alpha
        val radius = 3 * density
        rect.set(x, 0f, x + thumbWidth, height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, thumbPaint)
        val centerX = x + thumbWidth / 2f
        canvas.drawLine(centerX, height * 0.35f, centerX, height * 0.65f, gripPaint)
    }

    /**
     * The thumb under the finger (with one thumb width of slack), or -1. When both qualify, the
     * one whose centre is nearer wins.
     */
    private fun findThumb(x: Float): Int {
        var found = -1
        var bestDistance = Float.MAX_VALUE
        for (thumb in Thumb.values()) {
            val index = thumb.index
            if (!thumbVisible[index] || !thumbEnabled[index]) continue
            val edge = valueToX(values[index])
            // Thumb centres lie half a thumb outside the range.
            val center = if (thumb == Thumb.LEFT) edge - thumbWidth / 2f else edge + thumbWidth / 2f
            val distance = Math.abs(x - center)
            // Up to 1.5 widths from the centre, which is one width past either edge of the thumb.
            if (distance <= thumbWidth * 1.5f && distance < bestDistance) {
                bestDistance = distance
                found = index
            }
        }
        return found
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                currentThumb = findThumb(x)
                if (currentThumb == -1) {
                    // Touches away from the thumbs return false, so the rest of that gesture goes
                    // elsewhere.
                    return false
                }
                // Keeps a scrolling parent from taking over the drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                // Measured from the thumb's inner edge, so the thumb moves with the finger instead
                // of jumping to it.
                grabOffset = x - valueToX(values[currentThumb])
                for (listener in listeners) {
                    listener.onSeekStart(this, currentThumb, values[currentThumb])
                }
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (currentThumb == -1) {
                    return false
                }
                // The thumbs cannot pass each other: left stays at or below right.
                var value = xToValue(x - grabOffset)
                if (currentThumb == Thumb.LEFT.index) {
                    // With left at 30 and right at 60, dragging left to 75 stops it at 60.
                    value = Math.min(value, values[Thumb.RIGHT.index])
                } else {
                    value = Math.max(value, values[Thumb.LEFT.index])
                }
                values[currentThumb] = value
                invalidate()
                for (listener in listeners) {
                    listener.onSeek(this, currentThumb, value)
                    // Each move reports both onSeek and onValueChanged with the same value.
                    listener.onValueChanged(this, currentThumb, value)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (currentThumb == -1) {
                    return false
                }
                val index = currentThumb
                // Cleared before notifying, so a listener already sees no drag in progress.
                currentThumb = -1
                for (listener in listeners) {
                    listener.onSeekStop(this, index, values[index])
                }
                return true
            }
        }
        return false
    }

    companion object {
        private const val THUMB_WIDTH_DP = 16
        private const val DEFAULT_HEIGHT_DP = 48
        private const val SHADOW_COLOR = -0x4d000000
    }
}
