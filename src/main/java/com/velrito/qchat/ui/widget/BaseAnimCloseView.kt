/*
 * A black-backed layout that gives dismissable views shared gesture helpers: velocity tracking, a
 * background that fades from black toward transparent, and a listener for release and click.
 * Subclasses assign the shown view, feed each touch event to addIntoVelocity, and read
 * computeYVelocity once at the end of a gesture; that call recycles the tracker, so the next
 * gesture obtains a fresh one.
 */
package com.velrito.qchat.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.widget.RelativeLayout

/**
  *   边界回弹,图片关闭
  */
open class BaseAnimCloseView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
													   : RelativeLayout(context, attributeSet){

	/**
	 * The getter asserts non-null, so reading it before a view is assigned throws.
	 */
	var showView :View
		get() = currentShowView!!
		set(value) {currentShowView = value}

	protected var screenHeight = 0f
	protected var currentShowView:View? = null
	protected var iAnimClose: IAnimClose? = null
	protected var mVelocityTracker: VelocityTracker? = null

	init {
		screenHeight = context.applicationContext.resources.displayMetrics.heightPixels.toFloat()
		setBackgroundColor(Color.BLACK)
	}

	fun setAnimClose(iAnimClose: IAnimClose){
		this.iAnimClose = iAnimClose
	}

	protected fun addIntoVelocity(event: MotionEvent){
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain()

		mVelocityTracker!!.addMovement(event)
	}

	/**
	 * The units argument of 1000 gives pixels per second; with no tracked events it returns 0.
	 */
	protected fun computeYVelocity() : Float{
		var yVelocity = 0f
		if (mVelocityTracker != null) {
			val maxVelocity = 1000
			mVelocityTracker!!.computeCurrentVelocity(maxVelocity)
			yVelocity = mVelocityTracker!!.yVelocity
			releaseVelocity()
		}
		return yVelocity
	}

	protected fun releaseVelocity(){
		mVelocityTracker!!.clear()
		mVelocityTracker!!.recycle()
		mVelocityTracker = null
	}

	protected fun setupBackground(percent: Float){
		setBackgroundColor(convertPercentToBlackAlphaColor(percent))
	}

	@SuppressLint("DefaultLocale")
	protected fun convertPercentToBlackAlphaColor(percent: Float): Int {
		var p = percent
		if (p < 0.0f) {
			p = 0.0f
		}
		if (p > 1.0f) {
			p = 1.0f
		}
		var hex = Integer.toHexString((255 * p).toInt()).toLowerCase()
		if (hex.length < 2) {
			hex = "0$hex"
		}
		return Color.parseColor("#" + hex + "000000")
	}

	interface IAnimClose{
		fun onPictureRelease(view: View)
		fun onPictureClick()
	}

}
