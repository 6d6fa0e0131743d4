/*
 * Clips the image to a rectangle whose four corners can each have their own radius. The radii come
 * from the layout attributes or from setCornerRadius. onDraw paints the image into an offscreen
 * layer, then draws a white rounded-rectangle mask over it with DST_IN, so only the pixels under
 * the mask survive. Finally it restores the layer onto the view.
 */
package com.velrito.qchat.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet

import com.velrito.qchat.R

class CornerImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AppCompatImageView(context, attrs, defStyleAttr) {

	private var topLeftRadius = 0.0f
	private var topRightRadius = 0.0f
	private var bottomLeftRadius = 0.0f
	private var bottomRightRadius = 0.0f

	private val paint = Paint()

	init {
		val array = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView, defStyleAttr, 0)
		topLeftRadius = array.getDimension(R.styleable.CornerImageView_top_left_corner_radius, 0f)
		topRightRadius = array.getDimension(R.styleable.CornerImageView_top_right_corner_radius, 0f)
		bottomLeftRadius = array.getDimension(R.styleable.CornerImageView_bottom_left_corner_radius, 0f)
		bottomRightRadius = array.getDimension(R.styleable.CornerImageView_bottom_right_corner_radius, 0f)
		val defCornerRadius = array.getDimension(R.styleable.CornerImageView_corner_radius, 0F)
		array.recycle()
		// A non-zero corner_radius overrides every per-corner attribute; zero leaves them as read.
		if (defCornerRadius != 0F){
			topLeftRadius = defCornerRadius
			topRightRadius = defCornerRadius
			bottomLeftRadius = defCornerRadius
			bottomRightRadius = defCornerRadius
		}

		paint.isAntiAlias = true
		paint.isFilterBitmap = true
		// DST_IN keeps the already drawn image only where the source is opaque, so the transparent
		// corners of the mask erase the image there.
		paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
	}


	override fun onDraw(canvas: Canvas?) {
		// The offscreen layer confines DST_IN to this view's own pixels until restoreToCount
		// composites the result.
		val count: Int? = canvas?.saveLayerAlpha(0F, 0F, width.toFloat(), height.toFloat(), 0XFA)
		super.onDraw(canvas)
		canvas?.drawBitmap(getCornerBitmap(), 0F, 0F, paint)
		if (canvas != null && count != null) {
			canvas.restoreToCount(count)
		}
	}

	fun setCornerRadius(radius: Float) {
		topLeftRadius = radius
		topRightRadius = radius
		bottomLeftRadius = radius
		bottomRightRadius = radius
		invalidate()
	}

	/**
	 * A fresh view-sized mask bitmap is built on every draw, so a radius change needs only
	 * invalidate to take effect.
	 */
	private fun getCornerBitmap(): Bitmap {

		val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
		val paint = Paint(Paint.ANTI_ALIAS_FLAG)
		paint.isAntiAlias = true
		paint.isFilterBitmap = true
		paint.color = Color.WHITE
		paint.style = Paint.Style.FILL

		val canvas = Canvas(bitmap)

		val roundRectPath = Path()

		// 按照左上 -> 右上 -> 右下 -> 左下角顺时针
		roundRectPath.addRoundRect(RectF(0F, 0F, width.toFloat(), height.toFloat()),
        		floatArrayOf(topLeftRadius, topLeftRadius,
        				topRightRadius, topRightRadius,
        				bottomRightRadius, bottomRightRadius,
        				bottomLeftRadius, bottomLeftRadius),
        		Path.Direction.CCW)

		// Pixels outside the rounded rectangle stay fully transparent in the new bitmap, which is
		// what makes those corners vanish.
		canvas.drawPath(roundRectPath, paint)
		return bitmap
	}
}
