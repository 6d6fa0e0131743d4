/*
 * Draws a rounded, centered-text button whose look is driven by one of four status values. The
 * constructor reads colors and a corner radius from the styled attributes. It then builds the
 * shared GradientDrawable background and stroke Paint, sets up a repeating animator and applies
 * STATUS_NONE. setStatus swaps the background and text colors, the enabled flag and the animator.
 * In STATUS_PROGRESS, each animator tick stores an angle and invalidates, and onDraw paints a ring
 * with a dot orbiting at that angle; detaching from the window cancels the animator.
 */
package com.velrito.qchat.component

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.util.StateSet
import android.view.Gravity
import android.view.animation.LinearInterpolator

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

import kotlin.math.cos
import kotlin.math.sin

class LargeButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val backgroundDrawable: GradientDrawable
    private val paint: Paint
    private var contentColor: Int = 0
    private var normalColor: Int = 0
    private var disabledColor: Int = 0
    private val animator: ValueAnimator
    /**
     * One of the STATUS_ constants; setStatus writes it and onDraw reads it to decide whether to
     * draw the spinner.
     */
    private var status: Int = 0
    /**
     * Current spinner angle in degrees, from 0 to 360, written by the animator's update listener.
     */
    private var angle: Int = 0

    init {
        // Attributes are read by index within the LargeButton styleable, and the values are copied
        // into fields before the typed array is recycled.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.LargeButton, defStyleAttr, 0)
        contentColor = typedArray.getColor(0, Color.BLACK)
        normalColor = typedArray.getColor(4, NORMAL_COLOR)
        disabledColor = typedArray.getColor(2, DISABLED_COLOR)
        // When the attribute is absent, the corner radius falls back to 6 pixels, since
        // getDimension returns its default as given.
        val radius = typedArray.getDimension(1, 6f)
        typedArray.recycle()
        backgroundDrawable = GradientDrawable()
        backgroundDrawable.gradientType = GradientDrawable.RECTANGLE
        backgroundDrawable.cornerRadius = radius
        paint = Paint()
        paint.isAntiAlias = true
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeWidth = DeviceUtils.dp2Px(context, 2.5f).toFloat()
        paint.style = Paint.Style.STROKE
        paint.color = contentColor
        // One full 0 to 360 sweep every 1000 ms with a linear interpolator, restarting forever, so
        // the dot turns at a constant one revolution per second until cancelled.
        animator = ValueAnimator.ofInt(0, 360)
        animator.duration = 1000
        animator.interpolator = LinearInterpolator()
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        // Each frame stores the angle and invalidates, so onDraw repaints the dot at its new
        // position.
        animator.addUpdateListener {
            angle = it.animatedValue as Int
            invalidate()
        }
        background = backgroundDrawable
        gravity = Gravity.CENTER
        // Applying STATUS_NONE sets the initial colors and enabled state; the drawable, paint and
        // animator must already exist because setStatus uses them.
        setStatus(STATUS_NONE)

    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (status == STATUS_PROGRESS) {
            // Ring with a dot orbiting inside it at the animated angle
            val cx = width / 2
            val cy = height / 2
            // Stroke width is reset on each draw because the same paint is widened for the dot
            // below.
            paint.strokeWidth = DeviceUtils.dp2Px(context, 2.5f).toFloat()
            canvas.drawCircle(cx.toFloat(), cy.toFloat(), (height / 4).toFloat(), paint)
            // Worked example: a height of 140 gives a ring radius of 140/4 = 35 px and a dot orbit
            // of 140/7 = 20 px, both by integer division, so the dot circles inside the ring.
            val arcWidth = height / 7
            // Degrees are converted to radians, and screen y points down. With the example above,
            // angle 90 puts the dot at (cx, cy + 20), so the dot moves clockwise.
            val x = (cx + arcWidth * cos((angle * Math.PI / 180))).toFloat()
            val y = (cy + arcWidth * sin((angle * Math.PI / 180))).toFloat()
            // The wider stroke, combined with the round cap set in init, makes drawPoint render a
            // round dot.
            paint.strokeWidth = DeviceUtils.dp2Px(context, 5f).toFloat()
            canvas.drawPoint(x, y, paint)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling keeps the infinite animator from invalidating a view that is no longer
        // attached.
        if (animator.isRunning) {
            animator.cancel()
        }
    }

    fun setStatus(status: Int) {
        this.status = status
        when (status) {
            // Progress clears the text and disables the button, so only the spinner shows and
            // clicks are ignored; the background stays the plain normal color.
            STATUS_PROGRESS -> {
                animator.start()
                backgroundDrawable.setColor(normalColor)
                text = null
                isEnabled = false
            }

            STATUS_NONE -> {
                animator.cancel()
                // Background and text use state lists, so the enabled, pressed and disabled looks
                // follow the view's state without further calls.
                backgroundDrawable.setColor(buildDrawableSelector(normalColor, disabledColor))
                setTextColor(buildTextSelector(contentColor, -3750202))
                isEnabled = true
            }

            STATUS_DISABLE -> {
                animator.cancel()
                backgroundDrawable.setColor(disabledColor)
                setTextColor(contentColor)
                isEnabled = false
            }

            STATUS_TRANSPARENT -> {
                animator.cancel()
                backgroundDrawable.setColor(Color.TRANSPARENT)
                setTextColor(Color.WHITE)
                setTextColor(contentColor)
                isEnabled = false
            }
        }
        // Invalidating makes onDraw add or drop the spinner for the new status.
        invalidate()
    }

    fun setNormalColor(color: Int) {
        normalColor = color
        // The new color takes effect only through the STATUS_NONE selectors, so this call also
        // leaves any progress or disabled status.
        setStatus(STATUS_NONE)
    }

    private fun buildTextSelector(normal: Int, disable: Int): ColorStateList {
        // An enabled view gets the normal color; any other state matches the wildcard and gets the
        // disabled color.
        return ColorStateList(arrayOf(intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD), intArrayOf(normal, disable))
    }

    private fun buildDrawableSelector(normal: Int, disable: Int): ColorStateList {
        // ColorStateList picks the first matching entry. Pressed is listed before enabled so it
        // wins while an enabled button is held, and the wildcard comes last to serve every
        // remaining state.
        return ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_enabled), StateSet.WILD_CARD),
                intArrayOf(getPressedColor(normal), normal, disable)
        )
    }

    // Darkens each channel to 80% for the pressed state
    private fun getPressedColor(normal: Int): Int {
        val r = Color.red(normal)
        val g = Color.green(normal)
        val b = Color.blue(normal)
        // Integer math truncates, so a channel of 255 becomes 1020/5 = 204 and a channel of 101
        // becomes 80; Color.rgb also makes the result fully opaque, dropping any alpha of the
        // input.
        return Color.rgb(r * 4 / 5, g * 4 / 5, b * 4 / 5)
    }

    companion object {
        /**
         * These are the status codes setStatus handles; for any other value it only stores the
         * status and invalidates.
         */
        const val STATUS_NONE = 0
        const val STATUS_PROGRESS = 1
        const val STATUS_DISABLE = 2
        const val STATUS_TRANSPARENT = 3
        private const val NORMAL_COLOR = -0x11dc
        private const val DISABLED_COLOR = -0xd0d0e
    }
}
