/*
 * Draws a filled pill shape, a bar with semicircular ends that spans the full width and the top
 * 80% of the height. onMeasure forces the height from the width, onSizeChanged rebuilds the
 * outline path, and onDraw fills it.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SwitchView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : View(context,attrs,defStyleAttr) {

    private val paint = Paint()
    private val sPath = Path()

    init {
        setLayerType(View.LAYER_TYPE_SOFTWARE,null)
    }


    private var mWidth = 0
    private var mHeight = 0
    private var sLeft = 0f
    private var sRight = 0f
    private var sTop = 0f
    private var sBottom = 0f
    private var sWidth = 0f
    private var sHeight = 0f
    private var sCenterX = 0f
    private var sCenterY = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The height spec is ignored and the height is 0.65 of the given width; a width of 100 px
        // gives a height of 65.
        setMeasuredDimension(width,(0.65f * width).toInt())
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        mWidth = w
        mHeight = h
        sTop = 0f
        sLeft = 0f
        sRight = mWidth.toFloat()
        // Only the top 80% holds the shape, so a height of 65 gives a pill 52 tall.
        sBottom = mHeight * 0.8f
        sWidth = sRight - sLeft
        sHeight = sBottom - sTop
        sCenterX = (sRight + sLeft) / 2
        sCenterY = (sBottom + sTop) / 2
        // sPath is cleared here, so each size change rebuilds the path from scratch.
        sPath.reset()
        // Each cap is half of a circle inscribed in a square of side sBottom, the left one at the
        // left edge and the right one flush with the right edge; with width 100 and bottom 52 the
        // squares span 0–52 and 48–100.
        val rectF = RectF(sLeft,sTop,sBottom,sBottom)
        sPath.arcTo(rectF,90f,180f)

        rectF.left = sRight - sBottom
        rectF.right = sRight
        sPath.arcTo(rectF,270f,180f)
        sPath.close()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // These settings are applied on every draw because paint.reset() at the end clears them.
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = Color.parseColor("#fff000")
        canvas.drawPath(sPath,paint)
        paint.reset()
    }

}
