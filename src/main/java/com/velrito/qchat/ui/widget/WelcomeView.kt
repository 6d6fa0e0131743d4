/*
 * Draws a full-view bgColor fill with a centred circle of circleColor composited into it, reading
 * both colours and the radius from the WelcomeView styled attributes (defaults transparent,
 * transparent and 50) and redrawing whenever any of them is set; it also consumes every touch.
 */
package com.velrito.qchat.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.velrito.qchat.R

class WelcomeView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

	var bgColor: Int = 0
		set(value) {
			field = value
			invalidate()
		}
	var circleColor: Int = 0
		set(value) {
			field = value
			invalidate()
		}
	var radius: Float = 50f
		set(value) {
			field = value
			invalidate()
		}

	init {
		val obtainStyledAttributes = context?.obtainStyledAttributes(attrs, R.styleable.WelcomeView, 0, 0)
		bgColor = obtainStyledAttributes?.getColor(R.styleable.WelcomeView_Wv_bgColor, Color.TRANSPARENT) ?: 0
		circleColor = obtainStyledAttributes?.getColor(R.styleable.WelcomeView_Wv_circleColor, Color.TRANSPARENT) ?: 0
		// getDimension converts the attribute to pixels.
		radius = obtainStyledAttributes?.getDimension(R.styleable.WelcomeView_Wv_radius, 50f) ?: 50f

		obtainStyledAttributes?.recycle()
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		val paint = Paint()
		// The offscreen layer keeps the circle's blend to the fill drawn here before
		// restoreToCount composites the result onto the view's canvas.
		val saveCount = canvas?.saveLayer(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint, Canvas.ALL_SAVE_FLAG)
		paint.color = bgColor
		canvas?.drawRect(Rect(0, 0, measuredWidth, measuredHeight), paint)
		// SRC_IN replaces the fill inside the circle with circleColor scaled by the fill's alpha,
		// so over a transparent bgColor the circle does not show, and a bgColor alpha of 0x80
		// roughly halves the circle's alpha.
		paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
		paint.color = circleColor
		canvas?.drawCircle(measuredWidth / 2f, measuredHeight / 2f, radius, paint)
		paint.xfermode = null

		canvas?.restoreToCount(saveCount!!)
	}


	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		return true
	}

}
