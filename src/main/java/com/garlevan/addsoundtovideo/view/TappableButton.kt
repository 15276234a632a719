/*
 * A button built as a RelativeLayout wrapping a CardView, whose FrameLayout container stacks a
 * progress fill view, a spinner, a row of icon, spacer and text, and a lock badge. Construction
 * reads the styled attributes in init, then builds the view tree, then applies the enabled state
 * and the icon bounce. Enabled and checked states share one path: setHasEnabled ends in
 * setCheckMark, which sets the container background, icon tint and text color. For progress, call
 * startProgress first: it creates a fresh main-thread scope, greys the button and shows the fill.
 * updateProgress then widens the fill against the card width cached by a layout listener, and
 * stopProgress restores the look and cancels the scope.
 */
package com.garlevan.addsoundtovideo.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Space
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.updateLayoutParams

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.garlevan.add.music.to.video.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import unnamed.AppConfig
import unnamed.AppHolder
import unnamed.AppLogger
import unnamed.ContextColors
import unnamed.DisplayUtils
import unnamed.ImageFilterUtils
import unnamed.clipToRadius

/**
 * attributeSet may be null; in that case init skips every attribute read and the field defaults
 * below stay in force.
 */
class TappableButton(context: Context, attributeSet: AttributeSet?) : RelativeLayout(context, attributeSet) {
  
  /**
   * Each entry wraps a Gravity constant, but the gravity attribute is read as a raw int, so any
   * Gravity combination can reach the layouts.
   */
  enum class Alignment(val value: Int) {
    LEFT(Gravity.START),
    CENTER(Gravity.CENTER),
    RIGHT(Gravity.END),
    CENTER_VERTICAL(Gravity.CENTER_VERTICAL),
    CENTER_HORIZONTAL(Gravity.CENTER_HORIZONTAL);
  }
  
  /**
   * Spinner settings, copied onto the ProgressBar once in constructViews; later changes need
   * showProgress or hideProgress.
   */
  private var indeterminateColor: Int = -1
  private var indeterminateSize: Int = 0
  private var indeterminateVisibility: Int = GONE
  
  
  private var cardBackgroundColor: Int = 0
  private var backgroundDrawable: Drawable? = null
  private var iconDrawable: Drawable? = null
  /**
   * All child views are created in constructViews, which init always calls, so they are non-null
   * once construction returns.
   */
  private var containerView: FrameLayout? = null
  private var backgroundProgressView: View? = null
  private var indeterminateProgressBar: ProgressBar? = null
  private var cardView: CardView? = null
  private var contentLayout: LinearLayout? = null
  private var iconView: ImageView? = null
  private var iconSpace: Space? = null
  private var textView: TextView? = null
  private var lockView: LinearLayout? = null
  
  private var maxCardElevation: Float = 0f
  private var cardElevation: Float = 0f
  private var cardRadius: Float = 0f
  
  private var iconSize: Int = 0
  
  /**
   * Holds the last value passed to setCheckMark.
   */
  private var tickMarkVisible: Boolean = true
  private var setEnable: Boolean = true
  /**
   * Applied through setEnableButton as the last step but one of constructViews.
   */
  private var initiallyEnabled: Boolean = true
  
  private var isIconAnimate: Boolean = false
  
  private var text: String? = null
  private var textSize: Float = 0f
  private var textColor: Int = 0
  private var textStyle: Int = 0
  
  private var iconTint: Int = Color.WHITE
  private var uncheckedCardBackgroundColor: Int = 0
  
  private var gravity: Int = Alignment.CENTER.value
  
  private var orientation: Int = 0
  private var padding: Int = 0
  
  private var iconMarginLeft: Int = 0
  private var iconMarginRight: Int = 0
  private var iconMarginBottom: Int = 0
  private var iconMarginTop: Int = 0
  private var contentBottomMargin: Int = 0
  
  private var buttonMode: Int = 0
  
  private var useCompatPadding: Boolean = true
  
  private var isLocked: Boolean = false
  
  /**
   * Only mirrors isLocked; setting it does not show or hide the lock badge, which only setLock
   * does.
   */
  var hasLocked: Boolean
    get() = isLocked
    set(value) {
      isLocked = value
    }
  
  /**
   * Set on the first global layout from the card's measured size. Until then both are 0, so
   * updateProgress produces a fill width of 0.
   */
  private var cachedWidth = 0
  private var cachedHeight = 0
  
  /**
   * Dispatchers.Main queues each launch on the main thread, so the progress calls run in call
   * order. stopProgress cancels this scope, and startProgress replaces it.
   */
  private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main)
  
  private var iconAnimation: YoYo.YoYoString? = null
  
  init {
    init(context, attributeSet)
  }
  
  fun getText(): String {
    return text.toString()
  }
  
  /**
   * context!! throws when context is null. Every attribute read sits inside attributeSet?.let, so
   * a null set leaves the defaults in place.
   */
  fun init(context: Context?, attributeSet: AttributeSet?) {
    val ta = context!!.obtainStyledAttributes(attributeSet, R.styleable.TappableButton)
    try {
      
      attributeSet?.let {
        if (ta.hasValue(0)) backgroundDrawable = ta.getDrawable(0)
        
        cardBackgroundColor = ta.getColor(1, 0)
        cardRadius = ta.getDimension(4, 0f)
        maxCardElevation = ta.getDimension(16, 0f)
        cardElevation = ta.getDimension(6, 0f)
        
        // The default 1 maps to a horizontal icon-and-text row in constructViews; any other value
        // stacks them vertically.
        orientation = ta.getInt(17, 1)
        
        indeterminateColor = ta.getColor(
          20,
          ContextColors.getColor(context, R.color.indeterminateColorWhite),
        )
        
        indeterminateSize = ta.getDimensionPixelSize(
          21, DisplayUtils.dpToPx(context, 0f),
        )
        // Stored as a raw int and assigned straight to the ProgressBar's visibility, so the
        // attribute must carry View visibility values.
        indeterminateVisibility =
          ta.getInt(22, GONE)
        
        padding =
          ta.getDimensionPixelSize(
            18,
            DisplayUtils.dpToPx(context, 0f),
          )
        iconMarginLeft =
          ta.getDimensionPixelSize(
            15,
            DisplayUtils.dpToPx(context, 10f),
          )
        iconMarginTop =
          ta.getDimensionPixelSize(
            28,
            DisplayUtils.dpToPx(context, 0f),
          )
        iconMarginRight =
          ta.getDimensionPixelSize(
            14,
            DisplayUtils.dpToPx(context, 0f),
          )
        iconMarginBottom =
          ta.getDimensionPixelSize(
            23,
            DisplayUtils.dpToPx(context, 0f),
          )
        contentBottomMargin =
          ta.getDimensionPixelSize(
            2,
            DisplayUtils.dpToPx(context, 0f),
          )
        
        tickMarkVisible = ta.getBoolean(3, true)
        
        isIconAnimate = ta.getBoolean(10, false)
        
        
        text = ta.getString(24)
        textColor = ta.getColor(25, Color.WHITE)
        // The result goes to the TextView's Float setTextSize, which reads it in sp.
        textSize = ta.getDimension(26, resources.getDimension(R.dimen._14sdp)) / 3.5f
        textStyle = ta.getInt(27, 0)
        
        gravity = ta.getInt(8, Alignment.CENTER.value)
        if (ta.hasValue(9)) iconDrawable = ta.getDrawable(9)
        iconSize = ta.getDimensionPixelSize(12, 120)
        
        setEnable = ta.getBoolean(30, true)
        
        initiallyEnabled = ta.getBoolean(7, true)
        uncheckedCardBackgroundColor = ta.getColor(5, 0)
        // iconTint changes only when the attribute is present; otherwise it stays Color.WHITE.
        if (ta.hasValue(13)) {
          iconTint =
            ta.getColor(13, Color.WHITE)
        }
        iconSize =
          ta.getDimensionPixelSize(12, ViewGroup.LayoutParams.WRAP_CONTENT)
        // When attributes are parsed, this defaults to false even though the field starts as true.
        useCompatPadding = ta.getBoolean(29, false)
        buttonMode = ta.getInt(19, 0)
      }
    } catch (th: Throwable) {
      // The TypedArray is recycled on the failure path before rethrowing; the success path
      // recycles it after the try.
      ta.recycle()
      throw th
    
    }
    ta.recycle()
    constructViews(context)
  }
  
  /**
   * Builds the tree this > cardView > containerView. Inside the FrameLayout, later children draw
   * on top: the progress fill, then the spinner, then the content row, then the lock badge.
   * Enabled state and animation are applied last because they touch these views.
   */
  fun constructViews(context: Context) {
    // Add layout listener to capture the size of cardView after it's measured
    if (!isInEditMode) {
      addLayoutListener()
      ImageFilterUtils.applyStyle(
        context,
        this@TappableButton,
        AppConfig.current()
      )
    }
    
    cardView = CardView(context).apply {
      layoutParams = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
      setCardBackgroundColor(this@TappableButton.cardBackgroundColor)
      cardElevation = this@TappableButton.cardElevation
      maxCardElevation = this@TappableButton.maxCardElevation
      setUseCompatPadding(this@TappableButton.useCompatPadding)
      radius = cardRadius
    }
    
    // The background of this container is what setCheckMark, setHasEnabled, startProgress and
    // stopProgress swap.
    containerView = FrameLayout(context).apply {
      background = backgroundDrawable
      clipToRadius(true)
    }
    
    // The progress fill starts GONE. startProgress shows it at width 0, and updateProgress then
    // grows it from the left edge.
    backgroundProgressView = FrameLayout(context).apply {
      visibility = GONE
      background = backgroundDrawable
      layoutParams = LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.MATCH_PARENT
      )
    }
    
    containerView!!.addView(backgroundProgressView)
    indeterminateProgressBar = ProgressBar(context).apply {
      visibility = indeterminateVisibility
      // SRC_IN tints the spinner drawable with indeterminateColor.
      indeterminateDrawable.setColorFilter(
        indeterminateColor, PorterDuff.Mode.SRC_IN
      )
      // A size of 0 or less, the default, falls back to WRAP_CONTENT on both axes.
      layoutParams = FrameLayout.LayoutParams(
        if (indeterminateSize <= 0) ViewGroup.LayoutParams.WRAP_CONTENT else indeterminateSize,
        if (indeterminateSize <= 0) ViewGroup.LayoutParams.WRAP_CONTENT else indeterminateSize
      ).apply {
        leftMargin = context.resources.run { getDimensionPixelSize(R.dimen._10sdp) }
        rightMargin = context.resources.run { getDimensionPixelSize(R.dimen._10sdp) }
        topMargin = context.resources.run { getDimensionPixelSize(R.dimen._5sdp) }
        bottomMargin = context.resources.run { getDimensionPixelSize(R.dimen._5sdp) }
        gravity = Gravity.CENTER_VERTICAL
      }
    }
    containerView!!.addView(indeterminateProgressBar)
    // == Add First Layout ==> Content Layout ======================================================
    contentLayout = LinearLayout(context).apply {
      layoutParams = LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      )
      gravity = this@TappableButton.gravity
      clipToRadius(true)
      setPadding(padding, padding, padding, padding)
    }
    
    // == Add Second Layout ==> Layout in Layout ===================================================
    LinearLayout(context).apply {
      orientation =
        if (this@TappableButton.orientation == 1) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
      gravity = this@TappableButton.gravity
      layoutParams = LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        this.topMargin = iconMarginTop
        this.bottomMargin = contentBottomMargin
        this.leftMargin = iconMarginRight
        this.rightMargin = iconMarginBottom
      }
      
      // == Add Icon View ========================================================================
      
      iconView = ImageView(context).apply {
        layoutParams = LayoutParams(iconSize, iconSize)
        visibility = GONE
        iconDrawable?.let {
          setImageDrawable(it)
          visibility = VISIBLE
        }
      }
      addView(iconView)
      
      // == Add Space ============================================================================
      
      iconSpace = Space(context).apply {
        layoutParams =
          if (this@TappableButton.orientation == 1) LayoutParams(15, LayoutParams.WRAP_CONTENT) else LayoutParams(
            LayoutParams.WRAP_CONTENT,
            15
          )
        if (this@TappableButton.text == null || iconDrawable == null) visibility = GONE
      }
      addView(iconSpace)
      
      // == Add Text View ========================================================================
      
      textView = TextView(context).apply {
        layoutParams = LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
        text = this@TappableButton.text.toString()
        setTextSize(this@TappableButton.textSize)
        setTextColor(this@TappableButton.textColor)
        setTypeface(null, this@TappableButton.textStyle)
        if (this@TappableButton.text == null) {
          visibility = GONE
        }
      
      }
      addView(textView)
    }.also {
      contentLayout!!.addView(it)
    }
    
    containerView!!.addView(contentLayout)
    
    // The lock badge lands at the container's top-start with margins, above the content, and stays
    // hidden until setLock(true).
    LinearLayout(context).apply {
      orientation = LinearLayout.VERTICAL
      layoutParams = LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
      ).apply {
        topMargin = AppHolder.dpToPx(10).toInt()
        rightMargin = AppHolder.dpToPx(7).toInt()
        leftMargin = AppHolder.dpToPx(7).toInt()
      }
      
      addView(ImageView(context).apply {
        setImageResource(R.drawable.ic_lockad)
        layoutParams =
          LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
          )
      })
      visibility = GONE
      lockView = this
    }.also {
      containerView!!.addView(lockView)
    }
    
    cardView!!.addView(containerView)
    addView(cardView)
    // This must run after the views exist, since setHasEnabled writes to containerView, iconView
    // and textView.
    setEnableButton(initiallyEnabled)
    setIconAnimate(isIconAnimate)
  }
  
  
  
  /**
   * The fill width is derived with integer math: progress 40 on a cached width of 500 gives 40 *
   * 500 / 100 = 200 px. The label becomes the given text plus " 40%". After stopProgress has
   * cancelled the scope, these launches do not run until startProgress creates a new scope.
   */
  @SuppressLint("SetTextI18n")
  fun updateProgress(progress: Int, text: String) {
    scope.launch {
      textView?.text = "$text ${progress}%"
      val newWidth = (progress * cachedWidth) / 100
      backgroundProgressView?.updateLayoutParams {
        width = newWidth
      }
      AppLogger.log("COROUTINE_SCOPE", "" + newWidth)
    }
  }
  
  fun showProgress() {
    indeterminateProgressBar?.visibility = VISIBLE
  }
  
  /**
   * Changes only the colors and background; clickability and enabled state stay as they are.
   */
  fun setCheck(isOtherCheck: Boolean) {
    setCheckMark(isOtherCheck)
  }
  
  fun setEnableButton(isEnable: Boolean) {
    setHasEnabled(isEnable)
  }
  
  /**
   * Only a GONE icon is made visible; an INVISIBLE one stays invisible.
   */
  fun setIcon(resId: Int) {
    iconView?.run {
      setImageResource(resId)
      if (visibility == GONE) visibility = VISIBLE
    }
  }
  
  /**
   * The gradient is applied to a bitmap of the icon's current drawable, so repeated calls build on
   * the last result. A missing drawable ends in the catch and is only printed.
   */
  fun setIconFilterColor(colors: IntArray) {
    try {
      iconView?.run {
        setImageDrawable(
          BitmapDrawable(
            resources,
            ImageFilterUtils.applyGradient(iconView!!.drawable.toBitmap(), colors)
          )
        )
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
  
  /**
   * The size is in pixels and is truncated to an int for both sides.
   */
  fun setIconSize(iconSize: Float) {
    iconView?.run {
      layoutParams = layoutParams.apply {
        height = iconSize.toInt()
        width = iconSize.toInt()
      }
    }
  }
  
  /**
   * false uses INVISIBLE, so the icon keeps its space in the row.
   */
  fun setIconVisible(isVisible: Boolean) {
    iconView?.visibility = if (isVisible) VISIBLE else View.INVISIBLE
  }
  
  fun setLock(hasLocked: Boolean) {
    this.hasLocked = hasLocked
    lockView?.visibility = if (hasLocked) VISIBLE else GONE
  }
  
  /**
   * Updating the field matters because stopProgress restores the label from it.
   */
  fun setText(text: String) {
    this.text = text
    textView?.text = this.text.toString()
  }
  
  fun setTextColor(@ColorInt textColor: Int) {
    textView?.setTextColor(textColor)
  }
  
  /**
   * This overload treats the value as dp and converts it to pixels; the Float overload below
   * passes the value as sp.
   */
  fun setTextSize(textSize: Int) {
    textView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppHolder.dpToPx(textSize))
  }
  
  @SuppressLint("WrongConstant")
  fun setTextVisibility(visibility: Int) {
    textView?.visibility = visibility
  }
  
  fun setTextVisible(isVisible: Boolean) {
    textView?.visibility = if (isVisible) VISIBLE else View.INVISIBLE
  }
  
  /**
   * This overload takes a Boolean; false maps to INVISIBLE, so the button keeps its layout space.
   */
  fun setVisibility(isVisible: Boolean) {
    setVisibility(if (isVisible) VISIBLE else INVISIBLE)
  }
  
  /**
   * A new scope is created on each call so that a scope cancelled by an earlier stopProgress does
   * not swallow the work. The icon is hidden only when it is visible and came from attributes.
   */
  fun startProgress() {
    scope = CoroutineScope(Dispatchers.Main)
    scope.launch {
      // Disabled first: it sets the unchecked background, which the gray one replaces.
      setHasEnabled(false)
      containerView?.background = ColorDrawable(Color.LTGRAY)
      backgroundProgressView?.visibility = VISIBLE
      backgroundProgressView?.updateLayoutParams {
        width = 0
      }
      if (iconView!!.visibility == VISIBLE && iconDrawable != null) {
        iconView?.visibility = GONE
      }
    }
  }
  
  fun hideProgress() {
    indeterminateProgressBar?.visibility = GONE
  }
  
  /**
   * Jobs queued earlier on Main, including earlier updateProgress calls, run before this one. This
   * job then restores the background, label and icon, re-enables the button and cancels the scope.
   */
  fun stopProgress() {
    scope.launch {
      containerView?.background = backgroundDrawable
      // INVISIBLE with width 0 hides the fill; startProgress makes it VISIBLE again.
      backgroundProgressView?.visibility = INVISIBLE
      backgroundProgressView?.updateLayoutParams {
        width = 0
      }
      textView?.text = text.toString()
      if (iconView!!.visibility == GONE && iconDrawable != null) {
        iconView?.visibility = VISIBLE
      }
      setHasEnabled(true)
      // isActive refers to this coroutine, which is still running, so the scope is cancelled and
      // later launches on it are dropped.
      if (isActive) scope.cancel()
    }
  }
  
  /**
   * When checked, the button uses the attribute drawable, iconTint and textColor. When unchecked,
   * it uses a flat uncheckedCardBackgroundColor fill and the two tint color resources. Whatever
   * the caller set on the container before this call is replaced.
   */
  private fun setCheckMark(isChecked: Boolean) {
    tickMarkVisible = isChecked
    containerView?.background =
      if (isChecked) backgroundDrawable else ColorDrawable(uncheckedCardBackgroundColor)
    setIconTint(
      if (isChecked) iconTint else ContextCompat.getColor(
        context,
        R.color.iconTintColor
      )
    )
    textView?.setTextColor(
      if (isChecked) textColor else ContextCompat.getColor(
        context,
        R.color.textTintColor
      )
    )
    requestFocus()
    invalidate()
  }
  
  /**
   * Only starts an animation; passing false does not stop one that is already running.
   */
  private fun setIconAnimate(isAnimate: Boolean) {
    iconView?.let {
      if (isAnimate) {
        runCatching {
          // Bounce repeats forever at 700 ms per cycle. Failures are printed and ignored.
          iconAnimation = YoYo.with(Techniques.Bounce)
            .duration(700)
            .repeat(YoYo.INFINITE)
            .playOn(it)
        }.onFailure { th ->
          th.printStackTrace()
        }.getOrNull()
      }
    }
  }
  
  /**
   * iconAnimation is null when no bounce was ever started, so no animation is started here either.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // A bounce stopped by a detach starts again when the view is shown again.
    if (iconAnimation?.isRunning == false) setIconAnimate(isIconAnimate)
  }
  
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // The endless bounce would keep the view and its screen alive.
    iconAnimation?.stop()
  }
  
  /**
   * The DKGRAY fill set here is replaced at once by setCheckMark. The final look is therefore the
   * attribute drawable when enabled and the unchecked color when disabled.
   */
  private fun setHasEnabled(hasEnabled: Boolean) {
    isClickable = hasEnabled
    isFocusable = hasEnabled
    isEnabled = hasEnabled
    containerView?.background =
      if (hasEnabled) backgroundDrawable else ColorDrawable(Color.DKGRAY)
    setCheckMark(hasEnabled)
  }
  
  /**
   * MULTIPLY scales each icon pixel by the color: white areas take the color fully and dark areas
   * stay dark.
   */
  private fun setIconTint(colorInt: Int) {
    iconView?.setColorFilter(colorInt, PorterDuff.Mode.MULTIPLY)
  }
  
  /**
   * The listener runs after a layout pass. It records the card's measured size, which
   * updateProgress treats as 100 percent, and stretches contentLayout to the card height. It is
   * only registered outside edit mode.
   */
  fun addLayoutListener() {
    // Add layout listener to capture the size of cardView after it's measured
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // Measure the dimensions of the cardView
        cardView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
        cachedWidth = cardView!!.measuredWidth
        cachedHeight = cardView!!.measuredHeight
        contentLayout?.updateLayoutParams {
          height = cachedHeight
        }
        contentLayout?.updateLayoutParams {
          height = cachedHeight
        }
      }
    })
  }
  
  fun setTextSize(textSize: Float) {
    textView?.setTextSize(textSize)
  }
  
  /**
   * The resource text is stored in the field, so stopProgress restores it like text set through
   * setText(String).
   */
  fun setText(text: Int) {
    this.text = resources.getString(text)
    textView?.text = this.text.toString()
  }
  
}
