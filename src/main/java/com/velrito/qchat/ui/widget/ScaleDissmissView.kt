/*
 * A drag-to-dismiss container: a vertical drag past DRAG_GAP_PX moves, shrinks and fades the shown
 * view (itself by default) with the finger, and on release the view is either handed to the
 * listener to close or animated back. dispatchTouchEvent passes events to onTouchEvent before
 * children see them, so a drag can take over from a child. currentStatus moves from normal to
 * moving to re-back, and while the return animation runs every touch is refused. mDownX and mDownY
 * hold the gesture's start point and are reset once the return animation ends.
 */
package com.velrito.qchat.ui.widget

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

open class ScaleDissmissView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
													   : BaseAnimCloseView(context, attributeSet){

	private var mDownX = 0f
	private var mDownY = 0f
	private var currentStatus = STATUS_NORMAL

	init {
		showView = this
	}


	override fun onTouchEvent(event: MotionEvent): Boolean {
		if (currentStatus == STATUS_RE_BACK) return false
		when (event.actionMasked){
			MotionEvent.ACTION_DOWN -> {
				mDownX = event.rawX
				mDownY = event.rawY
				addIntoVelocity(event)
			}
			MotionEvent.ACTION_MOVE -> {
				addIntoVelocity(event)
				//垂直移动超过阈值，或已在拖动中
				val absDeltaY = Math.abs(event.rawY - mDownY).toInt()
				// The drag starts only after more than 200 px of vertical travel from the down
				// point; horizontal motion alone never starts it, and once moving, every move is
				// followed.
				if (absDeltaY > DRAG_GAP_PX || currentStatus == STATUS_MOVING){
					setupMoving(event.rawX, event.rawY)
				} else {
					return false
				}
				return true
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				if (currentStatus != STATUS_MOVING) {
					return super.onTouchEvent(event)
				}
				// These are absolute raw coordinates. The view is released when downward speed is
				// at least 1500 px/s (upward speed is negative and never qualifies) or vertical
				// travel in either direction exceeds a quarter of screenHeight, e.g. 480 px on a
				// 1920 px screen; otherwise it animates back.
				val deltaX = event.rawX
				val deltaY = event.rawY
				//计算释放时的速度,大于某一速度退出
				val yVelocity = computeYVelocity()

				//退出弹出
				if (yVelocity >= 1500 || Math.abs(deltaY - mDownY) > screenHeight / 4) {
					iAnimClose?.onPictureRelease(currentShowView!!)
					return super.onTouchEvent(event)
				}

				//回到原界面
				setupReBack(deltaX, deltaY)

			}
		}
		return super.onTouchEvent(event)
	}


	override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
		if (currentStatus == STATUS_RE_BACK) return false
		when (ev.actionMasked){
			MotionEvent.ACTION_DOWN -> {
				// The down point and velocity tracker are recorded here even when a child later
				// consumes the event.
				onTouchEvent(ev)
				return super.dispatchTouchEvent(ev)
			}
			MotionEvent.ACTION_MOVE -> {
				//垂直移动超过阈值，或已在拖动中
				val absDeltaY = Math.abs(ev.rawY - mDownY).toInt()
				if (absDeltaY > DRAG_GAP_PX || currentStatus == STATUS_MOVING){
					// Returning true without calling super keeps moves from reaching children
					// while dragging.
					onTouchEvent(ev)
					return true
				} else {
					return super.dispatchTouchEvent(ev)
				}
			}
			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				onTouchEvent(ev)
				return super.dispatchTouchEvent(ev)
			}
		}
		return super.dispatchTouchEvent(ev)
	}


	override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
		// Any exception from the default intercept logic is treated as not intercepting.
		return try {
			super.onInterceptTouchEvent(ev)
		} catch (e: Exception){
			false
		}
	}

	/**
	 * Animates along the straight line from the release point back to the down point, driving the
	 * Y axis when it moved and interpolating X, else driving X; e.g. down (100,500), release
	 * (300,900): at y=700, x = (700-500)/(900-500)*(300-100)+100 = 200. A release exactly at the
	 * down point runs no animation and is reported as a click.
	 */
	private fun setupReBack(deltaX: Float, deltaY: Float){
		currentStatus = STATUS_RE_BACK
		if (deltaY != mDownY){
			val valueAnimator = ValueAnimator.ofFloat(deltaY, mDownY)
			valueAnimator.duration = REBACK_DURATION
			valueAnimator.addUpdateListener {
				val value = it.animatedValue as Float
				val calcValueX = (value - mDownY) / (deltaY - mDownY) * (deltaX - mDownX) + mDownX
				setupMoving(calcValueX, value)
				// The last frame has an animated fraction of exactly 1, so this check
				// does fire and resets the state.
				if (it.animatedFraction >= 1f) {
					mDownX = 0f
					mDownY = 0f
					currentStatus = STATUS_NORMAL
				}
			}
			valueAnimator.start()
		} else if (deltaX != mDownX){
			val valueAnimator = ValueAnimator.ofFloat(deltaX, mDownX)
			valueAnimator.duration = REBACK_DURATION
			valueAnimator.addUpdateListener {
				val value = it.animatedValue as Float
				val calcValueY = (value - mDownX) / (deltaX - mDownX) * (deltaY - mDownY) + mDownY
				setupMoving(value, calcValueY)
				if (it.animatedFraction >= 1f) {
					mDownX = 0f
					mDownY = 0f
					currentStatus = STATUS_NORMAL
				}
			}
			valueAnimator.start()
		} else {
			currentStatus = STATUS_NORMAL
			iAnimClose?.onPictureClick()
		}
	}

	/**
	 * Offsets are measured from the down point; scale reaches 0 at a full screen height of travel
	 * (clamped to 0.25) and background alpha reaches 0 at half a screen, e.g. 480 px on a 1920 px
	 * screen gives scale 0.75 and alpha 0.5. Does nothing when no view is shown.
	 */
	private fun setupMoving(deltaX: Float, deltaY: Float){
		if (currentShowView == null) return
		currentStatus = STATUS_MOVING
		val canvasX = deltaX - mDownX
		val canvasY = deltaY - mDownY
		val scale = 1 - Math.abs(canvasY) / screenHeight
		val percent = 1 - Math.abs(canvasY) / (screenHeight / 2)

		currentShowView?.translationX  = canvasX
		currentShowView?.translationY = canvasY
		setupScale(scale)
		setupBackground(percent)
	}

	private fun setupScale(scale: Float) {
		var s = scale
		s = Math.max(s, MIN_SCALE_WEIGHT)
		s = Math.min(s, 1.0f)
		currentShowView?.scaleX = s
		currentShowView?.scaleY = s
	}

	companion object {
		private const val MIN_SCALE_WEIGHT = 0.25f
		private const val DRAG_GAP_PX = 200
		private const val REBACK_DURATION = 300L
		private const val STATUS_NORMAL = 0 //默认
		private const val STATUS_MOVING = STATUS_NORMAL + 1 //拖动中
		private const val STATUS_RE_BACK = STATUS_MOVING + 1 //回到原界面
	}

}
