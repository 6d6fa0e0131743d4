/*
 * Draws chosen children of a ConstraintLayout through an offscreen layer clipped to a rounded
 * rectangle. It can also cover them with a blurred copy of themselves that has a circular hole
 * over one picked child. Per-child flags come from the custom LayoutParams, which are filled from
 * XML attributes during inflation. onSizeChanged builds the padded rounded-rect path, and
 * onMeasure and onLayout find the circle child and place the circle path from its bounds.
 * drawChild uses both paths, so sizing and layout must run before the first draw, and the paint
 * and paths are shared state reused on every frame.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.RenderScriptBlurHelper

class RcBlurLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * The child whose circle is cut out of the blur. It is picked in onMeasure and never cleared,
     * so later flag changes on other children are not noticed.
     */
    private var circleView: View? = null

    private val mRectF = RectF()
    private val mPaint = Paint()
    private val mRoundRectPath = Path()
    private val mCirclePath = Path()

    /**
     * Centre and radius of the cut-out circle. r stays 0 while no circle child exists, and
     * drawBlur treats that as no cut-out.
     */
    private val centrePoint = PointF()
    private var r = 0f

    /**
     * DST_IN keeps destination pixels only where the drawn path covers them, while the DST_OUT
     * mode below erases them where it covers.
     */
    private val mXfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    private val mXfermode2 = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)

    /**
     * Corner radius of 20 dp in pixels. radii repeats it as the x and y radius of each of the four
     * corners, so every corner is equally round.
     */
    private val roundRect = DeviceUtils.dp2Px(context, 20f).toFloat()

    private val radii = floatArrayOf(roundRect, roundRect
            , roundRect, roundRect
            , roundRect, roundRect
            , roundRect, roundRect)

    init {
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // The search runs only until a circle child is found. The loop does not stop at its first
        // match, so when several children are flagged the last one wins.
        if (circleView == null) {
            val count = childCount
            for (i in 0 until count) {
                val child = getChildAt(i)
                val params = child.layoutParams
                if (params is LayoutParams && params.isDrawCircle) {
                    circleView = child
                    // The radius is half the measured height, so the diameter equals the child's
                    // height and the centre sits r in from its left and top; a 48 px tall child at
                    // left 100, top 20 gives centre (124, 44).
                    r = circleView!!.measuredHeight / 2f
                    // left and top are the previous layout's values, so on the first measure pass
                    // they may still be 0; onLayout places the circle again once they are final.
                    centrePoint.set(circleView!!.left + r, circleView!!.top + r)

                    mCirclePath.reset()
                    mCirclePath.addCircle(centrePoint.x, centrePoint.y, r, Path.Direction.CW)
                }
            }
        } else {
            // Later passes only refresh the radius and path for the child already chosen.
            r = circleView!!.measuredHeight / 2f
            centrePoint.set(circleView!!.left + r, circleView!!.top + r)

            mCirclePath.reset()
            mCirclePath.addCircle(centrePoint.x, centrePoint.y, r, Path.Direction.CW)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        // Children now hold their final left and top, so place the circle from them.
        circleView?.let {
            r = it.measuredHeight / 2f
            centrePoint.set(it.left + r, it.top + r)

            mCirclePath.reset()
            mCirclePath.addCircle(centrePoint.x, centrePoint.y, r, Path.Direction.CW)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // The mask rectangle is the view inset by its padding; a 300 x 200 view with 10 px padding
        // on each side gives (10, 10) to (290, 190). Both layers and the blurred bitmap are
        // bounded to it.
        mRectF.left = paddingLeft.toFloat()
        mRectF.top = paddingTop.toFloat()
        mRectF.right = w - paddingRight.toFloat()
        mRectF.bottom = h - paddingBottom.toFloat()

        mRoundRectPath.reset()
        mRoundRectPath.addRoundRect(mRectF, radii, Path.Direction.CW)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        val params = child.layoutParams
        // Only children flagged for rendering take the layered path, and all others draw normally
        // with no clipping.
        if (params is LayoutParams && params.isSupportRendering) {

            // Drawing the child into its own offscreen layer makes the DST_IN mask below affect
            // only this child's pixels, not anything drawn before it.
            val count = canvas.saveLayer(mRectF, null)

            val drawn = super.drawChild(canvas, child, drawingTime)

            if (params.isBlur) {
                drawBlur(canvas, child)
            }

            // Keep only the part of the layer inside the rounded rect
            mPaint.xfermode = mXfermode
            canvas.drawPath(mRoundRectPath, mPaint)
            mPaint.xfermode = null

            // Restoring composites the masked layer onto the canvas, and the result of the plain
            // drawChild call is still returned.
            canvas.restoreToCount(count)

            return drawn
        } else {

            return super.drawChild(canvas, child, drawingTime)
        }
    }

    private fun drawBlur(canvas: Canvas, child: View) {

        // A nested layer keeps the circle cut-out from erasing the child drawn in the outer layer,
        // so the unblurred child shows through the hole.
        val layerCount = canvas.saveLayer(mRectF, null)

        // The drawing cache is built and torn down on every draw, so the blur is computed again
        // each frame.
        child.isDrawingCacheEnabled = true
        val bitmap = child.drawingCache
        bitmap?.let {
            // The blurred bitmap is stretched into the padded rectangle whatever the child's own
            // position or size.
            val blurBmp = RenderScriptBlurHelper.doBlur(bitmap, 25, false, 0.1f)
            canvas.drawBitmap(blurBmp, null, mRectF, mPaint)
        }

        child.isDrawingCacheEnabled = false
        child.destroyDrawingCache()

        // Cut the circle area out of the blurred layer
        if (r != 0f) {
            mPaint.xfermode = mXfermode2
            canvas.drawPath(mCirclePath, mPaint)
            mPaint.xfermode = null
        }

        canvas.restoreToCount(layerCount)
    }


    /**
     * Rejecting other LayoutParams types makes ViewGroup convert them through
     * generateLayoutParams(lp), so every child carries the flag fields.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        return p is LayoutParams
    }

    /**
     * Children inflated from XML come through here, which is how their flags get read.
     */
    override fun generateLayoutParams(attrs: AttributeSet): ConstraintLayout.LayoutParams {

        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): ConstraintLayout.LayoutParams {

        // Params converted this way start with every flag false.
        return LayoutParams(lp)
    }

    class LayoutParams : ConstraintLayout.LayoutParams {

        // 是否支持渲染
        var isSupportRendering = false
        var isDrawRoundRect = false
        var isDrawCircle = false
        // 是否需要模糊
        var isBlur = false

        constructor(width: Int, height: Int) : super(width, height)

        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {

            // Each flag keeps its false default when the attribute is absent, and the typed array
            // is recycled after the four reads.
            val layoutAttrs = c.obtainStyledAttributes(attrs, R.styleable.RcBlurLayout_Layout)

            isSupportRendering = layoutAttrs.getBoolean(3, isSupportRendering)
            isDrawRoundRect = layoutAttrs.getBoolean(2, isDrawRoundRect)
            isDrawCircle = layoutAttrs.getBoolean(1, isDrawCircle)
            isBlur = layoutAttrs.getBoolean(0, isBlur)

            layoutAttrs.recycle()
        }

        constructor(source: ViewGroup.LayoutParams) : super(source)
    }

}
