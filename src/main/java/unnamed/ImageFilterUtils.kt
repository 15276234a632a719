/*
 * Styling helpers for views and bitmaps, plus a package-installed check and clickable text links.
 * Each helper works only on what it is given and keeps no state between calls.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Style, tint and text-link helpers for views and bitmaps.
 */
object ImageFilterUtils {
    /**
     * Applies the style colour: on an activity's decor view it colours the status bar; on any other
     * view it tints the view's background. A null view is ignored.
     */
    fun applyStyle(context: Context, view: View?, style: Int) {
        if (view == null) return
        val activity = findHostActivity(context)
        // Only the window's own decor view counts as the status bar target; any other view of the
        // activity falls through to tinting.
        if (activity != null && view === activity.window.decorView) {
            activity.window.statusBarColor = style
            return
        }
        view.background?.let { background ->
            val tinted = DrawableCompat.wrap(background.mutate())
            DrawableCompat.setTint(tinted, style)
            view.background = tinted
        }
    }

    /**
     * Washes the view's background with a light, translucent layer of the style colour.
     */
    fun applyGaussianBlur(view: View, style: Int) {
        // Alpha 0x33 is about 20% opacity; SRC_ATOP paints that colour only where the background
        // is already drawn, keeping its shape and transparent areas.
        view.background?.mutate()?.colorFilter =
            PorterDuffColorFilter(ColorUtils.setAlphaComponent(style, 0x33), PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * Returns a copy of the bitmap whose opaque pixels are painted with a diagonal gradient of the
     * colours.
     */
    fun applyGradient(bitmap: Bitmap, colors: IntArray): Bitmap {
        val width = bitmap.width.toFloat()
        val height = bitmap.height.toFloat()
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Null positions spread the colours evenly from the top-left to the bottom-right corner.
        paint.shader = LinearGradient(0f, 0f, width, height, colors, null, Shader.TileMode.CLAMP)
        // SRC_IN keeps the gradient only where the copied image has alpha, so transparent areas
        // stay transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawRect(0f, 0f, width, height, paint)
        return result
    }

    fun isPackageInstalled(packageName: String, pm: PackageManager): Boolean =
        try {
            // Flags 0 asks only for basic package info; the lookup throws when the package is
            // absent.
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    /**
     * Attaches spans[i] to the first occurrence of labels[i] in the TextView's current text and
     * makes the links clickable.
     */
    fun setClickableSpans(textView: TextView, labels: Array<String>, spans: Array<ClickableSpan>) {
        val text = textView.text.toString()
        val spannable = SpannableString(textView.text)
        labels.forEachIndexed { i, label ->
            val start = text.indexOf(label)
            if (start >= 0) {
                spannable.setSpan(spans[i], start, start + label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        textView.setText(spannable, TextView.BufferType.SPANNABLE)
        // Without LinkMovementMethod the spans are drawn but taps do not reach their onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }
}
