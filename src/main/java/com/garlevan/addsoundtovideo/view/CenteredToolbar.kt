/*
 * Toolbar that shows its title in its own TextView, placed at the horizontal center of the whole
 * bar. setTitle is overridden without calling super, so the base Toolbar's own title view never
 * gets text. init styles the TextView from titleTextAppearance, adds it, and copies the layout's
 * title attribute into it.
 */
package com.garlevan.addsoundtovideo.view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.garlevan.add.music.to.video.R

class CenteredToolbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = R.attr.toolbarStyle) : Toolbar(context, attrs, defStyleAttr) {
    private val titleView = TextView(context)
    init {
        context.theme.obtainStyledAttributes(attrs, intArrayOf(R.attr.titleTextAppearance), defStyleAttr, 0).apply {
            try {
                // A resource id of 0 means no appearance was set, so the TextView keeps its
                // default style.
                getResourceId(0, 0).takeIf { it > 0 }?.apply {
                    titleView.setTextAppearance(context, this)
                }
            } finally {
                recycle()
            }
        }
        addView(titleView, LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.WRAP_CONTENT))
        // The base constructor passed the layout's title to setTitle before titleView existed.
        context.obtainStyledAttributes(attrs, intArrayOf(R.attr.title), defStyleAttr, 0).apply {
            titleView.text = getText(0)
            recycle()
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Centers on the full toolbar width and ignores navigation or menu items; e.g. width 1080
        // and title width 300 give x = 390.
        val centerPosition = (width - titleView.width)/2
        titleView.x = centerPosition.toFloat()
    }
    override fun setTitle(title: CharSequence?) {
        // Called by the base constructor, before titleView is set; init shows that title.
        @Suppress("SENSELESS_COMPARISON")
        if (titleView == null) return
        titleView.text = title
    }
}
