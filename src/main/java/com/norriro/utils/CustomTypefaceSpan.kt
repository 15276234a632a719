package com.norriro.utils

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan
import unnamed.AppHolder

/**
 * Span that applies its own typeface, size and colour, faking any bold or italic the new typeface
 * lacks.
 */
class CustomTypefaceSpan(
    family: String,
    @JvmField val textColor: Int,
    @JvmField val textSize: Float,
    @JvmField val typeface: Typeface?
) : TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyStyles(ds, typeface)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyStyles(paint, typeface)
    }

    fun applyStyles(paint: Paint, tf: Typeface?) {
        val oldStyle = paint.typeface?.style ?: 0
        // Styles the old typeface had but the new one lacks are faked on the paint
        val fake = oldStyle and (tf?.style ?: 0).inv()
        if ((fake and Typeface.BOLD) != 0) paint.isFakeBoldText = true
        if ((fake and Typeface.ITALIC) != 0) paint.textSkewX = -0.25f

        // A size of 0 or below, or a colour of 0, keeps the paint's value. The size is given in
        // sp.
        if (textSize > 0) paint.textSize = AppHolder.spToPx(textSize)
        if (textColor != 0) paint.color = textColor

        // Set last, because the fake-style check above reads the paint's previous typeface.
        paint.typeface = tf
    }
}
