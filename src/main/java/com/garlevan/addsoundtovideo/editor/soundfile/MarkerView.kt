/*
 * Turns touches and D-pad keys on a focusable image into MarkerListener calls and never moves or
 * lays itself out; the listener decides where the marker goes. A drag is reported as start, moves
 * and release with raw screen x, and a touch down also takes focus, which reports onMarkerFocused.
 * Key downs count up velocity, which sets the step passed to the move callbacks, and every key up
 * resets it and calls onMarkerKeyUp.
 */
package com.garlevan.addsoundtovideo.editor.soundfile

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.ImageView

/**
 * A draggable selection marker. Touch positions are reported as raw screen x, which stays stable
 * while the marker itself moves. When focused, D-pad left/right move it by a step that grows
 * while the key is held.
 */
class MarkerView(context: Context, attrs: AttributeSet?) : ImageView(context, attrs) {

    interface MarkerListener {
        fun onMarkerDragStart(marker: MarkerView, position: Float)
        fun onMarkerDrag(marker: MarkerView, x: Float)
        fun onMarkerRelease(marker: MarkerView)
        fun onMarkerFocused(marker: MarkerView)
        fun onMarkerMoveLeft(marker: MarkerView, delta: Int)
        fun onMarkerMoveRight(marker: MarkerView, delta: Int)
        fun onMarkerEnter(marker: MarkerView)
        fun onMarkerKeyUp()
    }

    private var listener: MarkerListener? = null

    /**
     * Key repeats since the last key up; the step is sqrt(1 + repeats / 2) pixels.
     */
    private var velocity = 0

    /**
     * Needed so that requestFocus on touch down succeeds and D-pad keys reach onKeyDown.
     */
    init {
        isFocusable = true
    }

    fun setListener(listener: MarkerListener?) {
        this.listener = listener
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                requestFocus()
                listener?.onMarkerDragStart(this, event.rawX)
            }
            MotionEvent.ACTION_MOVE -> listener?.onMarkerDrag(this, event.rawX)
            MotionEvent.ACTION_UP -> listener?.onMarkerRelease(this)
        }
        // Always true, so after ACTION_DOWN this view keeps receiving the MOVE and UP events of
        // the gesture.
        return true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (gainFocus) {
            listener?.onMarkerFocused(this)
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Counts every key down, also of keys other than the arrows; the integer division makes
        // the step grow slowly: velocity 1 gives sqrt(1) = 1, velocity 6 gives sqrt(4) = 2,
        // velocity 16 gives sqrt(9) = 3.
        velocity++
        val delta = Math.sqrt(1.0 + velocity / 2).toInt()
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                listener?.onMarkerMoveLeft(this, delta)
                return true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                listener?.onMarkerMoveRight(this, delta)
                return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                listener?.onMarkerEnter(this)
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Any key up restarts the step at 1.
        velocity = 0
        listener?.onMarkerKeyUp()
        return super.onKeyUp(keyCode, event)
    }
}
