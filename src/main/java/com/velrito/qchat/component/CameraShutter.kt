/*
 * Draws a round shutter button that takes a photo on a short tap and records video while it is
 * held, showing recording time as a yellow arc. A press scales the view up and, if recording is
 * enabled, starts a 500 ms timer. If the finger lifts first, the timer is disposed and
 * onCapturePicture fires. Otherwise startRecord asks the listener and, on true, runs a 10 s
 * animator whose value drives the arc. Release, cancel or the animator reaching its end all go
 * through stopRecord, which resets the arc.
 */
package com.velrito.qchat.component

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import com.velrito.qchat.R

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.dip

/**
 *
 * 录制进度条、照相 按钮
 */
class CameraShutter @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {


	/**
	 * Callbacks for the three shutter gestures; onStartCapturingVideo returns true to let
	 * recording and the progress arc begin.
	 */
	interface OnCameraCaptureListener {
		fun onCapturePicture()

		fun onStartCapturingVideo(): Boolean

		fun onStopCapturingVideo()
	}

	private val paint = Paint()
	private val rect = RectF()
	/**
	 * Sweep angle source: 0 to 360 over 10000 ms, linearly, so after 2.5 s the arc covers 90
	 * degrees, a quarter circle from the top to the right.
	 */
	private val animator = ValueAnimator.ofInt(0, 360)
	private var angle = 0
	/**
	 * True from the press until the hold timer fires; ACTION_UP counts as a tap only while it is
	 * still true.
	 */
	private var clicking: Boolean = false
	private var recording: Boolean = false
	private var isRecordEnabled = true
	private var color = Color.parseColor("#7FFFFFFF")
	private val colorYellow = ContextCompat.getColor(context, R.color.yellow)

	init {
		paint.isAntiAlias = true
		paint.strokeCap = Paint.Cap.SQUARE
		paint.style = Paint.Style.STROKE
		animator.duration = 10000
		animator.interpolator = LinearInterpolator()
		animator.addListener(object : AnimatorListenerAdapter() {
			override fun onAnimationEnd(animation: Animator?) {
				if (recording) {
					stopRecord()
				}
			}
		})
		animator.addUpdateListener {
			angle = it.animatedValue as Int
			invalidate();
		}
	}

	override fun onDraw(canvas: Canvas?) {
		super.onDraw(canvas)
		val centerX = width / 2
		val centerY = height / 2

		paint.color = color
		paint.strokeWidth = context.dip(2).toFloat()

		// The outer ring's radius is half the width less the 2 dp stroke; only the width is used,
		// not the height.
		val radius = width / 2 - paint.strokeWidth
		canvas?.drawCircle(centerX.toFloat(), centerY.toFloat(), radius, paint)

		paint.color = colorYellow
		paint.strokeWidth = context.dip(3).toFloat()

		// The arc box is inset by the 3 dp stroke minus 1 dp, so the arc's centre line sits 2 dp
		// in from each edge, over the outer ring.
		val left = paint.strokeWidth - context.dip(1)
		val top = paint.strokeWidth - context.dip(1)
		val right = width - paint.strokeWidth + context.dip(1)
		val bottom = height - paint.strokeWidth + context.dip(1)
		rect.set(left, top, right, bottom)

		// -90 degrees is the top of the circle, and a positive sweep runs clockwise from there.
		canvas?.drawArc(rect, -90f, angle.toFloat(), false, paint)
	}

	@SuppressLint("ClickableViewAccessibility")
	override fun onTouchEvent(event: MotionEvent?): Boolean {
		when (event?.action) {
			MotionEvent.ACTION_DOWN -> {
				// Keeps a scrolling parent from taking the gesture while the button is held.
				parent.requestDisallowInterceptTouchEvent(true)
				clicking = true
				val animator = animate().scaleX(1.05f).scaleY(1.05f)
				animator.duration = 100
				if (isRecordEnabled) {
					disposable = Single
							.timer(500, TimeUnit.MILLISECONDS)
							.observeOn(AndroidSchedulers.mainThread())
							.subscribe { _ ->
								clicking = false
								startRecord()
							}
				}
			}

			MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
				val animator = animate().scaleX(1f).scaleY(1f)
				animator.duration = 100

				// Cancels the pending hold timer, so a short tap never starts recording.
				disposable?.dispose()

				if (recording) {
					stopRecord();
					parent.requestDisallowInterceptTouchEvent(false)
				}
				// ACTION_CANCEL is excluded, so an interrupted press takes no photo.
				if (clicking && event?.action == MotionEvent.ACTION_UP) {
					listener?.onCapturePicture()
				}
			}
		}
		return true
	}

	fun setRecordEnabled(enabled: Boolean) {
		isRecordEnabled = enabled
	}

	fun setColor(color: Int) {
		this.color = color
		invalidate()
	}

	private var listener: OnCameraCaptureListener? = null
	private var disposable: Disposable? = null

	fun setOnCameraCaptureListener(listener: OnCameraCaptureListener?) {
		this.listener = listener
	}

	private fun startRecord() {
		// onStartCapturingVideo is called once here; recording begins only if the listener
		// returns true.
		if (listener?.onStartCapturingVideo() == true) {
			recording = true;
			animator.start()
		}
	}


	private fun stopRecord() {
		// Cancelling the animator also fires onAnimationEnd, so recording is cleared first to
		// keep that callback from running this again.
		recording = false
		animator.cancel()
		listener?.onStopCapturingVideo()
		angle = 0
		invalidate()
	}
}
