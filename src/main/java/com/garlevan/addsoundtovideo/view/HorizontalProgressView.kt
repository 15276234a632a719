/*
 * Horizontal percent bar: a card holding a filled strip, whose width is a share of the card's
 * measured width, under a centered percent label. The constructor reads styled attributes, builds
 * the view tree once and registers a one-shot global layout listener. setProgress has no effect
 * until that listener records the card width, because while the width is 0 every update is
 * dropped. All updates are posted to the main looper, so setProgress may be called from any thread
 * and the change appears on a later main-thread turn. The starting value from the attributes is
 * applied once layout finishes.
 */
package com.garlevan.addsoundtovideo.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.garlevan.add.music.to.video.R
import unnamed.AppLogger
import unnamed.ContextColors
import unnamed.DisplayUtils
import unnamed.ProgressParentInitializer
import unnamed.ProgressTextInitializer
import unnamed.RootCardInitializer
import unnamed.SecondaryParentInitializer

class HorizontalProgressView(context: Context?, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet){
    /**
     * Main-looper handler used by postAction so that view changes always run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val MATCH_PARENT = LayoutParams.MATCH_PARENT
    private val WRAP_CONTENT = LayoutParams.WRAP_CONTENT
    private var backgroundDrawable: Drawable? = null
    private var maxProgress = 0
    private var textColor = 0
    private var cornerRadius = 0f
    private var scaleFactor = 0
    private var gravity = 0
    /**
     * Card width in pixels, captured by the layout listener; it stays 0 until then.
     */
    private var measuredWidth = 0
    private var useCompatPadding = false
    private var progressTextSize = 0f
    private var progressPadding = 0
    /**
     * Each child view is created on first access through these lazy holders; setupViews touches
     * them first.
     */
    private val rootCardViewHolder = lazy(RootCardInitializer(this))
    private val progressParentViewHolder = lazy(ProgressParentInitializer(this))
    private val secondaryParentHolder = lazy(SecondaryParentInitializer(this))
    private val progressTextHolder = lazy(ProgressTextInitializer(this))
    /**
     * Starts transparent and switches to white once progress passes 55. It never switches back, so
     * the label stays white after later, lower values.
     */
    var currentColor = Color.TRANSPARENT

    private val progressParentView: RelativeLayout
        get() = progressParentViewHolder.value

    private val progressTextStatus: TextView
        get() = progressTextHolder.value

    private val rootCardView: CardView
        get() = rootCardViewHolder.value

    private val secondaryParentView: View
        get() = secondaryParentHolder.value

    init {
        readAttributes(context, attributeSet)
    }

    /**
     * Expects 0 to 100; values of 0 or less are ignored, so this call cannot reset the bar to
     * empty.
     */
    fun setProgress(progress: Int) {
        setupProgressPercentage(progress)
    }

    private fun setupProgressPercentage(progress: Int) {
        postAction {
            if (progress > 0 && measuredWidth > 0) {
                // e.g. width 400 and progress 30 give a 120-pixel strip; 100 fills the card.
                val progressWidth = measuredWidth * progress / 100
                val percentageValue = progress / measuredWidth
                AppLogger.log("HORIZONTAL_PROGRESS", percentageValue.toString())
                val layoutParameters = LayoutParams(progressWidth, MATCH_PARENT)
                secondaryParentView.layoutParams = layoutParameters
                progressTextStatus.text = "$progress%"
                if (progress > 55 && currentColor == Color.TRANSPARENT) {
                    currentColor = Color.WHITE
                    progressTextStatus.setTextColor(currentColor)
                }
            }
        }
    }

    private fun postAction(action: (() -> Unit)?) {
        mainHandler.post{invokeSafely(action)}
    }

    private fun invokeSafely(action: (() -> Unit)?) {
        action?.invoke()
    }

    private fun readAttributes(context: Context?, attributeSet: AttributeSet?) {
        // With no attribute set the reads below are skipped, and every field keeps its zero value,
        // e.g. text size 0 and radius 0.
        context!!.obtainStyledAttributes(attributeSet, R.styleable.HorizontalProgressView).apply {
            try {
                if (attributeSet != null) {
                    // Indices are positions in the R.styleable.HorizontalProgressView array, not
                    // attribute ids.
                    cornerRadius = getDimension(0, 10.0f)
                    textColor = getColor(5, Color.BLACK)
                    // The size read in pixels is divided by 3 and then passed to setTextSize,
                    // which treats it as scaled pixels.
                    progressTextSize = getDimension(6, 15.0f) / 3.0f
                    scaleFactor = getInt(7, 1)
                    gravity = getInt(1, 17)
                    // This starting progress is applied once layout completes.
                    maxProgress = getInt(3, 0)
                    backgroundDrawable = if (hasValue(4)) {
                        getDrawable(4)
                    } else {
                        ContextColors.getDrawable(context, R.drawable.background_color)
                    }
                    useCompatPadding = getBoolean(2, false)
                    progressPadding = getDimensionPixelSize(8, DisplayUtils.dpToPx(context, 0f))
                }
            } finally {
                recycle()
            }
        }
        // Runs after recycle, so the views are built with the values just read.
        setupViews(context)
    }

    /**
     * Builds this → card → progress parent → strip and label. Each addView goes to the nearest
     * enclosing receiver that is a ViewGroup, and that produces this nesting.
     */
    private fun setupViews(context: Context) {
        rootCardView.apply {
            setCardBackgroundColor(ContextColors.getColor(context, R.color.backgroundTintColor))
            setUseCompatPadding(this@HorizontalProgressView.useCompatPadding)
            radius = cornerRadius
            maxCardElevation = 1f
        }.apply {
            progressParentView.apply {
                val parentLayoutParameters = LayoutParams(MATCH_PARENT, MATCH_PARENT)
                layoutParams = parentLayoutParameters
            }.apply {
                secondaryParentView.apply {
                    // The strip starts at zero width, so the bar looks empty until a positive
                    // progress is applied.
                    val secondaryLayoutParameters = LinearLayout.LayoutParams(0, MATCH_PARENT)
                    layoutParams = secondaryLayoutParameters
                    background = backgroundDrawable
                    addView(this)
                }
                progressTextStatus.apply {
                    val textParameters = LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    textParameters.leftMargin = 20
                    textParameters.rightMargin = 20
                    // The label is centered in the progress parent, so it sits over the middle of
                    // the bar whatever the strip width.
                    textParameters.addRule(CENTER_IN_PARENT)
                    layoutParams = textParameters
                    setTextColor(textColor)
                    setTextSize(progressTextSize)
                    text = "0%"
                }.also {
                    addView(it)
                }
            }.also {
                addView(it)
            }
        }.let {
            addView(it, LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        addLayoutListener()
    }

    private fun addLayoutListener() {
        // The listener removes itself on the first callback, so the width is captured once and a
        // later resize does not update measuredWidth.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                rootCardView.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                measuredWidth = rootCardView.measuredWidth
                // Applies the starting value from the attributes now that the width is known.
                setupProgressPercentage(maxProgress)
            }
        })
    }
}
