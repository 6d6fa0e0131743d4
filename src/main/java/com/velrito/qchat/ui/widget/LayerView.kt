/*
 * Paints a full-view overlay in bgColor and, when rect is set, cuts a transparent hole through it;
 * both properties redraw on assignment, and bgColor is read from the LayerView styled attribute at
 * construction, defaulting to transparent.
 */
package com.velrito.qchat.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R

class LayerView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {

	var bgColor: Int = 0
		set(value) {
			field = value
			invalidate()
		}
	var rect: Rect? = null
		set(value) {
			field = value
			invalidate()
		}

	init {
		val obtainStyledAttributes = context?.obtainStyledAttributes(attrs, R.styleable.LayerView, 0, 0)
		bgColor = obtainStyledAttributes?.getColor(R.styleable.LayerView_Lv_bgColor, Color.TRANSPARENT) ?: 0
		obtainStyledAttributes?.recycle()
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		val paint = Paint()
		// The offscreen layer means the blend in the rect step combines only with the fill drawn
		// here, not with what the canvas already holds; restoreToCount then composites the result.
		val saveCount = canvas?.saveLayer(RectF(0f, 0f, width.toFloat(), height.toFloat()), paint, Canvas.ALL_SAVE_FLAG)
		paint.color = bgColor
		canvas?.drawRect(Rect(0, 0, measuredWidth, measuredHeight), paint)
		if (rect != null){
			// SRC_IN keeps the source colour times the destination alpha, so a transparent source
			// leaves alpha 0 inside rect, punching a hole in the fill.
			paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
			paint.color = Color.TRANSPARENT
			canvas?.drawRect(rect!!, paint)
			paint.xfermode = null
		}

		canvas?.restoreToCount(saveCount!!)
	}

}
