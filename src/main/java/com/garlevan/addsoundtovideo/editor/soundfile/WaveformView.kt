/*
 * Turns the frame gains of a SoundFile into precomputed height arrays, one per zoom level, and
 * draws the slice that starts at offset. setSoundFile builds the levels and picks the starting
 * one; the activity then drives the selection, offset and playhead with setParameters and
 * setPlayback, and zoomIn/zoomOut rescale those pixel values through setZoomLevel. All conversions
 * use the sample rate, the samples per frame and the current level's pixels per frame, and they
 * return 0 until a file is set.
 */
package com.garlevan.addsoundtovideo.editor.soundfile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import com.garlevan.add.music.to.video.R
import unnamed.SoundFile
import unnamed.VideoUiUtils

/**
 * Draws the gain of a SoundFile's frames as a waveform, with the selection, the playhead and a
 * time grid. Positions are pixels at the current zoom level: level 0 shows 2 pixels per frame,
 * level 1 one pixel per frame, and each further level halves the previous one. Touch, fling and
 * pinch are only reported to the listener; the activity scrolls and calls zoomIn()/zoomOut().
 */
class WaveformView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The x values passed here are view coordinates taken from the touch events.
     */
    interface WaveformListener {
        fun onWaveformTouch()
        fun onScrollStart(x: Float)
        fun onScrollMove(x: Float)
        fun onFling(velocity: Float)
        fun onFlingEnd()
        fun onWaveformDraw()
        fun onZoomIn()
        fun onZoomOut()
        fun onPhaseChanged(start: Double, end: Double)
    }

    private var listener: WaveformListener? = null
    private var soundFile: SoundFile? = null
    /**
     * Zero until a file is set; the conversions below test these and return 0 rather than divide
     * by zero.
     */
    private var sampleRate = 0
    private var samplesPerFrame = 0

    /**
     * Heights 0..1 for each pixel, one array per zoom level.
     */
    private var valuesByZoomLevel: Array<DoubleArray>? = null

    /**
     * Pixels per frame of each zoom level: 2, 1, 0.5, 0.25, ...
     */
    private var zoomFactorByZoomLevel: DoubleArray? = null
    /**
     * Index into both level arrays; 0 is the most detailed level.
     */
    private var zoomLevel = 0
    private var initialized = false

    /**
     * The selection, the scroll offset and the playhead are all pixels at the current level, so
     * they change whenever the level does.
     */
    private var selectionStart = 0
    private var selectionEnd = 0
    private var offset = 0
    private var playbackPos = -1
    /**
     * Zero or less lets the time grid run to the end of the waveform.
     */
    private var durationSec = 0
    private var density = resources.displayMetrics.density
    private var initialSpan = 0f

    private val selectedBackgroundPaint = Paint().apply { color = Color.argb(0x26, 0xE9, 0x1E, 0x63) }
    private val unselectedLinePaint = Paint().apply { color = Color.rgb(0xBD, 0xBD, 0xBD) }
    private val selectedLinePaint = Paint().apply { color = context.getColor(R.color.colorPrimary) }
    private val gridPaint = Paint().apply { color = Color.argb(0x22, 0, 0, 0) }
    private val borderPaint = Paint().apply { color = context.getColor(R.color.colorAccent) }
    private val playbackPaint = Paint().apply { color = Color.DKGRAY }
    private val timecodePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY }

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            listener?.onFling(velocityX)
            return true
        }
    })

    /**
     * Every 40 dp that the fingers spread or pinch asks the listener for one zoom step.
     */
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // Only the horizontal span counts, so a vertical pinch never zooms.
            initialSpan = Math.abs(detector.currentSpanX)
            return true
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val span = Math.abs(detector.currentSpanX)
            // With density 2 the threshold is 80 px: spreading from 200 to 290 px zooms in once
            // and makes 290 the new baseline, so the next step needs another 80 px.
            if (span - initialSpan > ZOOM_SPAN_DP * density) {
                listener?.onZoomIn()
                initialSpan = span
            } else if (initialSpan - span > ZOOM_SPAN_DP * density) {
                listener?.onZoomOut()
                initialSpan = span
            }
            return true
        }
    })

    init {
        // Sets the label text size, which drawWaveform uses for the top band, before any draw.
        recomputeHeights(density)
    }

    fun setListener(listener: WaveformListener?) {
        this.listener = listener
    }

    fun hasSoundFile(): Boolean {
        return soundFile != null
    }

    /**
     * Computes the heights of every zoom level and selects the most detailed level that fits the
     * whole file in the view's width.
     */
    fun setSoundFile(soundFile: SoundFile?) {
        this.soundFile = soundFile
        if (soundFile == null) {
            // Clearing the levels makes maxPos return 0 and onDraw skip the waveform.
            valuesByZoomLevel = null
            zoomFactorByZoomLevel = null
            initialized = false
            invalidate()
            return
        }
        sampleRate = soundFile.sampleRate
        samplesPerFrame = soundFile.samplesPerFrame
        // computeZoomLevels reads measuredWidth; before the first measure it is 0, so exactly
        // MIN_ZOOM_LEVELS levels are built (fewer if one shrinks to a single pixel) and the
        // coarsest one is chosen.
        computeZoomLevels(soundFile.frameGains)
        offset = 0
        selectionStart = 0
        selectionEnd = 0
        initialized = true
        invalidate()
    }

    private fun computeZoomLevels(gains: IntArray) {
        val n = gains.size
        // Each frame is averaged with its neighbours, then scaled so that the 99th percentile is
        // full height.
        val smoothed = DoubleArray(n) { i ->
            val from = Math.max(0, i - 1)
            // A three-frame window, two frames at the ends: gains 4, 8, 0 smooth to 6, 4, 4.
            val to = Math.min(n - 1, i + 1)
            var sum = 0.0
            for (j in from..to) sum += gains[j]
            sum / (to - from + 1)
        }
        val sorted = smoothed.copyOf()
        sorted.sort()
        // For n = 1000 the index is 999 * 99 / 100 = 989; the few louder values clamp to 1.
        val high = sorted[(n - 1) * 99 / 100]
        // All-silent gains make high 0 and every height 0.
        val base = DoubleArray(n) { i -> if (high > 0) Math.min(smoothed[i] / high, 1.0) else 0.0 }

        val levels = ArrayList<DoubleArray>()
        val factors = ArrayList<Double>()
        // Level 0 doubles each frame: even pixels copy it, odd ones average it with the next
        // frame, and the last odd pixel repeats the last frame, so base 0.2, 0.6 becomes 0.2, 0.4,
        // 0.6, 0.6.
        levels.add(DoubleArray(n * 2) { p ->
            val i = p / 2
            if (p % 2 == 0 || i + 1 >= n) base[i] else (base[i] + base[i + 1]) / 2
        })
        factors.add(2.0)
        levels.add(base)
        factors.add(1.0)
        val width = measuredWidth
        // Halves further until there are at least MIN_ZOOM_LEVELS levels and the last one fits the
        // width, or a level has one pixel: 10000 frames at width 300 give 20000, 10000, 5000,
        // 2500, 1250, 625, 313, 157.
        while (levels.last().size > 1 &&
            (levels.size < MIN_ZOOM_LEVELS || (width > 0 && levels.last().size > width))) {
            val previous = levels.last()
            // Averages pixel pairs; an odd last pixel is kept as it is, so 5 pixels become 3.
            levels.add(DoubleArray((previous.size + 1) / 2) { p ->
                if (2 * p + 1 < previous.size) (previous[2 * p] + previous[2 * p + 1]) / 2 else previous[2 * p]
            })
            factors.add(factors.last() / 2)
        }
        valuesByZoomLevel = levels.toTypedArray()
        zoomFactorByZoomLevel = factors.toDoubleArray()

        // Chooses the first, most detailed level no wider than the view: 1000 frames at width 300
        // give sizes 2000, 1000, 500, 250, 125 and level 3.
        zoomLevel = levels.size - 1
        for (i in levels.indices) {
            if (levels[i].size <= width) {
                zoomLevel = i
                break
            }
        }
    }

    /**
     * Sets the text size of the time labels from the screen density.
     */
    fun recomputeHeights(density: Float) {
        // The density kept here also sets the pinch threshold and the spacing of the grid labels.
        this.density = density
        timecodePaint.textSize = TIMECODE_TEXT_DP * density
        borderPaint.strokeWidth = 2 * density
        playbackPaint.strokeWidth = 2 * density
        invalidate()
    }

    /**
     * Width of the whole waveform in pixels at the current zoom level.
     */
    fun maxPos(): Int {
        return valuesByZoomLevel?.get(zoomLevel)?.size ?: 0
    }

    private fun zoomFactor(): Double {
        return zoomFactorByZoomLevel?.get(zoomLevel) ?: 1.0
    }

    fun pixelsToSeconds(pixels: Int): Double {
        if (sampleRate == 0) return 0.0
        // At 44100 Hz and 1024 samples per frame one pixel is 1024 / 44100 ≈ 0.023 s at level 1,
        // and half that at level 0.
        return pixels * samplesPerFrame.toDouble() / (sampleRate * zoomFactor())
    }

    /**
     * Milliseconds at a pixel position.
     */
    fun pixelsToMillisecs(pixels: Int): Int {
        if (sampleRate == 0) return 0
        // Adding 0.5 before toInt rounds positive values to the nearest millisecond.
        return (pixels * (1000.0 * samplesPerFrame) / (sampleRate * zoomFactor()) + 0.5).toInt()
    }

    /**
     * SoundFile frame index at a time.
     */
    fun secondsToFrames(seconds: Double): Int {
        if (samplesPerFrame == 0) return 0
        return (seconds * sampleRate / samplesPerFrame + 0.5).toInt()
    }

    fun millisecsToPixels(msecs: Int): Int {
        if (samplesPerFrame == 0) return 0
        return (msecs.toDouble() * sampleRate * zoomFactor() / (1000.0 * samplesPerFrame) + 0.5).toInt()
    }

    fun secondsToPixels(seconds: Double): Int {
        if (samplesPerFrame == 0) return 0
        return (seconds * sampleRate * zoomFactor() / samplesPerFrame + 0.5).toInt()
    }

    /**
     * Pixel position of the playhead; -1 hides it.
     */
    fun setPlayback(pos: Int) {
        playbackPos = pos
        invalidate()
    }

    /**
     * The right edge the view may scroll to: the waveform's width when it is wider than the view,
     * otherwise 0 (no limit).
     */
    fun getScrollLimit(): Int {
        val length = maxPos()
        return if (length > measuredWidth) length else 0
    }

    /**
     * Selection start and end and the scroll offset in pixels; durationSec limits the time grid.
     */
    fun setParameters(start: Int, end: Int, offset: Int, durationSec: Int) {
        // Only stores the values; nothing is redrawn until the next invalidate.
        selectionStart = start
        selectionEnd = end
        this.offset = offset
        this.durationSec = durationSec
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun isReady(): Boolean {
        return initialized && sampleRate > 0
    }

    fun zoomIn() {
        if (initialized && zoomLevel > 0) {
            setZoomLevel(zoomLevel - 1)
        }
    }

    fun zoomOut() {
        val levels = valuesByZoomLevel ?: return
        if (initialized && zoomLevel < levels.size - 1) {
            setZoomLevel(zoomLevel + 1)
        }
    }

    /**
     * Rescales the selection and the offset to the new level, keeping the view's centre on the
     * same time.
     */
    private fun setZoomLevel(level: Int) {
        val factors = zoomFactorByZoomLevel ?: return
        // Going from level 2 to level 1 gives ratio 1 / 0.5 = 2: with offset 100 and width 400 the
        // centre 300 becomes 600 and the new offset 400.
        val ratio = factors[level] / factors[zoomLevel]
        val center = offset + measuredWidth / 2
        zoomLevel = level
        val max = maxPos()
        // Positions are capped at the new level's width, while the offset is only kept from going
        // below 0.
        selectionStart = Math.min((selectionStart * ratio + 0.5).toInt(), max)
        selectionEnd = Math.min((selectionEnd * ratio + 0.5).toInt(), max)
        offset = Math.max(0, (center * ratio + 0.5).toInt() - measuredWidth / 2)
        invalidate()
    }

    fun getStart(): Int {
        return selectionStart
    }

    fun getEnd(): Int {
        return selectionEnd
    }

    fun getOffset(): Int {
        return offset
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        listener?.onWaveformTouch()
        scaleDetector.onTouchEvent(event)
        // A fling ends the gesture by itself, without onFlingEnd().
        if (gestureDetector.onTouchEvent(event)) {
            return true
        }
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> listener?.onScrollStart(event.x)
            // Moves during a pinch are not reported as scrolling.
            MotionEvent.ACTION_MOVE -> if (!scaleDetector.isInProgress) listener?.onScrollMove(event.x)
            MotionEvent.ACTION_UP -> listener?.onFlingEnd()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val values = valuesByZoomLevel?.get(zoomLevel)
        if (values != null) {
            drawWaveform(canvas, values)
        }
        // Called on every draw, with or without a sound file.
        listener?.onWaveformDraw()
    }

    private fun drawWaveform(canvas: Canvas, values: DoubleArray) {
        val width = measuredWidth
        val height = measuredHeight.toFloat()
        // The band above top holds the time labels: the label height plus 4 dp.
        val top = timecodePaint.textSize + 4 * density
        val centerY = top + (height - top) / 2
        // One pixel less than half, leaving room for the extra pixel each line gets below its
        // centre.
        val maxHalf = (height - top) / 2 - 1

        // The shaded selection is clipped to the visible part of the view.
        val selectedLeft = Math.max(selectionStart - offset, 0).toFloat()
        val selectedRight = Math.min(selectionEnd - offset, width).toFloat()
        if (selectedRight > selectedLeft) {
            canvas.drawRect(selectedLeft, top, selectedRight, height, selectedBackgroundPaint)
        }

        // Only pixels that exist and fit the view are drawn; an offset past the end makes count
        // negative and draws none.
        val count = Math.min(values.size - offset, width)
        for (x in 0 until count) {
            val pos = offset + x
            if (pos < 0) continue
            val half = (values[pos] * maxHalf).toFloat()
            // Selected pixels form the half-open range from selectionStart up to, but not
            // including, selectionEnd.
            val paint = if (pos >= selectionStart && pos < selectionEnd) selectedLinePaint else unselectedLinePaint
            canvas.drawLine(x.toFloat(), centerY - half, x.toFloat(), centerY + half + 1, paint)
        }

        drawTimeGrid(canvas, values.size, width, top, height)

        // The borders are drawn even when they fall outside the view, where the canvas clips them.
        val startX = (selectionStart - offset).toFloat()
        val endX = (selectionEnd - offset).toFloat()
        canvas.drawLine(startX, top, startX, height, borderPaint)
        canvas.drawLine(endX, top, endX, height, borderPaint)

        // The playhead also crosses the label band, starting at y 0.
        if (playbackPos >= offset && playbackPos < offset + width) {
            val x = (playbackPos - offset).toFloat()
            canvas.drawLine(x, 0f, x, height, playbackPaint)
        }
    }

    /**
     * A line and an "mm:ss" label every 1, 5, 15, 30, 60 or 300 seconds, the smallest interval
     * that keeps labels at least 50 dp apart.
     */
    private fun drawTimeGrid(canvas: Canvas, length: Int, width: Int, top: Float, height: Float) {
        // With 0.023 s per pixel and density 2, labels need 100 px: 1 s is 43 px, too close, so 5
        // s (215 px) is chosen; if no interval is wide enough, 300 s is used.
        val onePixelSecs = pixelsToSeconds(1)
        if (onePixelSecs <= 0) return
        var interval = GRID_INTERVALS.last()
        for (candidate in GRID_INTERVALS) {
            if (candidate / onePixelSecs >= 50 * density) {
                interval = candidate
                break
            }
        }
        // The first line is the first multiple of the interval at or after the left edge: 12.3 s
        // with a 5 s interval starts at 15 s.
        var seconds = Math.ceil(pixelsToSeconds(offset) / interval) * interval
        while (durationSec <= 0 || seconds <= durationSec) {
            val pos = secondsToPixels(seconds)
            // Stops at the waveform's end or past the right edge of the view.
            if (pos >= length || pos - offset > width) break
            val x = (pos - offset).toFloat()
            canvas.drawLine(x, top, x, height, gridPaint)
            val label = VideoUiUtils.formatMillisShort(seconds.toInt() * 1000)
            // A baseline at the text size keeps the labels inside the top band, centred on their
            // lines.
            canvas.drawText(label, x - timecodePaint.measureText(label) / 2, timecodePaint.textSize, timecodePaint)
            seconds += interval
        }
    }

    companion object {
        private const val MIN_ZOOM_LEVELS = 5
        private const val ZOOM_SPAN_DP = 40
        private const val TIMECODE_TEXT_DP = 12
        private val GRID_INTERVALS = doubleArrayOf(1.0, 5.0, 15.0, 30.0, 60.0, 300.0)
    }
}
