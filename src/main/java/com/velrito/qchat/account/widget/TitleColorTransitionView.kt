/*
 * A header bar that paints a status-bar strip and a title strip behind its inflated children, at
 * an opacity set through setTitleAlpha, and shifts its text and icons from a light color to a dark
 * one as that opacity rises. setTitleAlpha only stores the value and invalidates, so each onDraw
 * pass does both the background fill and the recoloring. onMeasure fixes the height and pushes the
 * content below the status bar. Animation, listener and enter/exit calls are forwarded to one
 * AccountDetailsTransition built for "translationY", with this view passed as the target.
 */
package com.velrito.qchat.account.widget

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.widget.TextItemView

class TitleColorTransitionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), IMyTransition {

    /**
     * 0 means no background and light children, 1 means opaque background and dark children;
     * onDraw caps larger values at 1.
     */
    private var titleAlpha: Float = 0f

    var titleColor: Int = Color.parseColor("#ffffff")

    var statusBarColor: Int = Color.parseColor("#ffffff")

    //标题栏文字颜色，透明度为1时的颜色
    private val titleBarTextColor: Int = Color.parseColor("#000000")

    //标题栏浅色，透明度为0时的颜色
    private val titleShallowColor: Int = Color.parseColor("#ffffff")

    /**
     * One fill paint reused for both strips; onDraw sets its color before each rectangle.
     */
    private val paint: Paint

    init {
        inflate(context, R.layout.account_details_title, this)
        paint = Paint()
        paint.style = Paint.Style.FILL//画实心
        paint.isAntiAlias = true//抗锯齿
    }

    /**
     * 设置标题透明度
     *
     * @param alpha 透明度参数
     */
    fun setTitleAlpha(alpha: Float) {
        // Only negatives are clamped here; values above 1 are kept until onDraw caps them.
        titleAlpha = if (alpha < 0) 0f else alpha
        invalidate()
    }


    /**
     * 高度为状态栏高度加屏幕高度的8%
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val statusBarHeight = DeviceUtils.getStatusBarHeight(context)
        // Forced EXACTLY height, e.g. status bar 72 px on a 1920 px screen gives 72 + (153.6 →
        // 153) = 225 px, whatever the parent asked.
        val height = MeasureSpec.makeMeasureSpec(statusBarHeight + (DeviceUtils.getHeight() * 0.08).toInt(), MeasureSpec.EXACTLY)
        // Top padding equal to the status bar keeps the children below the strip drawn there in
        // onDraw.
        setPadding(paddingLeft, statusBarHeight, paddingRight, paddingBottom)
        // measuredHeight is read before super.onMeasure, so this passes the height from the
        // previous pass (0 on the first).
        accountDetailsTransition.onMeasure(-measuredHeight * 2f, 0f, this)
        super.onMeasure(widthMeasureSpec, height)

    }

    @SuppressLint("ObjectAnimatorBinding")
    private var containerAnimator: ObjectAnimator? = null

    /**
     * Recurses through child-bearing ViewGroups and recolors only leaves; an empty ViewGroup falls
     * through to the type checks. TextItemView is tested before TextView, and SRC_IN keeps an
     * icon's shape while replacing its color.
     */
    private fun setTitleColor(view: View, @ColorInt color: Int) {
        if (view is ViewGroup && view.childCount > 0) {
            for (i in 0..(view.childCount - 1)) {
                val child = view.getChildAt(i)
                setTitleColor(child, color)
            }
        } else when (view) {
            is TextItemView -> view.setTitleColor(color)
            is TextView -> view.setTextColor(color)
            is ImageView -> view.drawable?.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * 按标题透明度绘制状态栏和标题栏背景，并渐变标题栏内控件的颜色
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A color of 0 for either strip skips all background drawing.
        if (titleAlpha >= 0 && titleColor != 0 && statusBarColor != 0) {
            if (titleAlpha > 1) {
                titleAlpha = 1f
            }
            //画状态栏
            paint.color =
                    Color.argb(
                        (0xff * titleAlpha).toInt(),
                        Color.red(statusBarColor),
                        Color.green(statusBarColor),
                        Color.blue(statusBarColor)
                    )
            canvas.drawRect(0f, 0f, measuredWidth.toFloat(), DeviceUtils.getStatusBarHeight(context).toFloat(), paint)
            paint.color = Color.argb(
                (0xff * titleAlpha).toInt(), Color.red(titleColor), Color.green(titleColor),
                Color.blue(titleColor)
            )
            canvas.drawRect(0f, DeviceUtils.getStatusBarHeight(context).toFloat(), measuredWidth.toFloat(), measuredHeight.toFloat(), paint)
        }
        if (titleBarTextColor != 0 || titleShallowColor != 0) {
            val (Red, Green, Blue) = arrayOf(
                Color.red(titleBarTextColor),
                Color.green(titleBarTextColor),
                Color.blue(titleBarTextColor)
            )
            val (nRed, nGreen, nBlue) = arrayOf(
                Color.red(titleShallowColor),
                Color.green(titleShallowColor),
                Color.blue(titleShallowColor)
            )
            // Linear blend from the light color at 0 to the text color at 1, e.g. white to black
            // at 0.5 gives 255 + (0 − 255) × 0.5 = 127.5 → 127.
            val red = (nRed + (Red - nRed) * titleAlpha).toInt()
            val green = (nGreen + (Green - nGreen) * titleAlpha).toInt()
            val blue = (nBlue + (Blue - nBlue) * titleAlpha).toInt()
            val rgb = Color.rgb(red, green, blue)
            // Starting from this view, so every leaf under the header gets the blended color.
            setTitleColor(this, rgb)
        }
    }


    private var accountDetailsTransition: AccountDetailsTransition = AccountDetailsTransition("translationY")
    fun startAnimator() {
        accountDetailsTransition.startAnimator()
        // The layout pass re-runs onMeasure, which hands the transition a new height value.
        requestLayout()
    }

    fun setListener(mListener: AccountDetailsTransition.Listener) {
        accountDetailsTransition.setListener(mListener)
    }

    override fun enterTransition() {
        accountDetailsTransition.enterTransition(this)
    }

    override fun exitTransition() {
        accountDetailsTransition.exitTransition(this)
    }


}
