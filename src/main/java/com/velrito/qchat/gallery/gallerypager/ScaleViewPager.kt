/*
 * Drives a drag-to-close gesture on the current page. dispatchTouchEvent watches every touch: a
 * vertical move of over 200px switches to dragging, where setupMoving moves and scales the view
 * passed to setShowView and fades the black background. On release, a fast or long downward drag
 * hands the view to IAnimClose.onPictureRelease; otherwise setupReBack animates it back. A release
 * without movement calls onPictureClick. All of this needs setShowView and setAnimClose to have
 * been called first.
 */
package com.velrito.qchat.gallery.gallerypager

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

/**
 * ViewPager twin of ui/widget/ScaleDissmissView: horizontal moves page as usual; a vertical drag
 * scales and moves the current page, a fast or long release closes it, otherwise it animates back.
 */
class ScaleViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
    : BaseAnimCloseViewPager(context, attributeSet) {

    private var mDownX = 0f
    private var mDownY = 0f
    /**
     * Goes NORMAL, then MOVING while dragging, then RE_BACK during the return animation, then
     * NORMAL again.
     */
    private var currentStatus = STATUS_NORMAL

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // While the view animates back, every event is refused, so a new gesture cannot start
        // until the animation ends.
        if (currentStatus == STATUS_RE_BACK) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                mDownX = ev.rawX
                mDownY = ev.rawY
                addIntoVelocity(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                addIntoVelocity(ev)
                // Once dragging has started, each later move keeps dragging even if it comes back
                // under the gap. Returning true keeps the move from ViewPager, so pages do not
                // scroll sideways meanwhile.
                if (Math.abs(ev.rawY - mDownY) > DRAG_GAP_PX || currentStatus == STATUS_MOVING) {
                    setupMoving(ev.rawX, ev.rawY)
                    return true
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (currentStatus == STATUS_MOVING) {
                    val yVelocity = computeYVelocity()
                    // Velocity is in px per second, and positive means downward. So with
                    // screenHeight 2000, the drag closes after a downward fling of 1500 px/s or a
                    // drag of more than 500px in either direction.
                    if (yVelocity >= 1500 || Math.abs(ev.rawY - mDownY) > screenHeight / 4) {
                        currentShowView?.let { iAnimClose?.onPictureRelease(it) }
                    } else {
                        setupReBack(ev.rawX, ev.rawY)
                    }
                    return true
                }
                // Recycles the tracker even when no drag happened, so the next gesture starts with
                // a fresh one.
                computeYVelocity()
                // A release with no movement counts as a click.
                if (ev.actionMasked == MotionEvent.ACTION_UP &&
                    Math.abs(ev.rawX - mDownX) < CLICK_GAP_PX && Math.abs(ev.rawY - mDownY) < CLICK_GAP_PX) {
                    iAnimClose?.onPictureClick()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onInterceptTouchEvent(ev)
        } catch (e: Exception) {
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(ev)
        } catch (e: Exception) {
            false
        }
    }

    private fun setupReBack(upX: Float, upY: Float) {
        currentStatus = STATUS_RE_BACK
        val animator = ValueAnimator.ofFloat(1f, 0f)
        animator.duration = REBACK_DURATION
        animator.addUpdateListener {
            val fraction = it.animatedValue as Float
            // Interpolates from the release point back to the down point, so at fraction 0 the
            // translation is 0 and the scale is 1.
            setupMoving(mDownX + (upX - mDownX) * fraction, mDownY + (upY - mDownY) * fraction)
            if (fraction == 0f) currentStatus = STATUS_NORMAL
        }
        animator.start()
    }

    private fun setupMoving(x: Float, y: Float) {
        val view = currentShowView ?: return
        if (currentStatus != STATUS_RE_BACK) currentStatus = STATUS_MOVING
        val canvasY = y - mDownY
        // A 500px drag on a 2000px screen gives a scale of 0.75 and a background alpha of 1 -
        // 500/1000 = 0.5. A drag of half the screen or more makes the background fully clear.
        val scale = (1 - Math.abs(canvasY) / screenHeight).coerceIn(MIN_SCALE_WEIGHT, 1f)
        view.translationX = x - mDownX
        view.translationY = canvasY
        view.scaleX = scale
        view.scaleY = scale
        setupBackground(1 - Math.abs(canvasY) / (screenHeight / 2))
    }

    companion object {
        private const val MIN_SCALE_WEIGHT = 0.25f
        private const val DRAG_GAP_PX = 200
        private const val CLICK_GAP_PX = 10
        private const val REBACK_DURATION = 300L
        private const val STATUS_NORMAL = 0
        private const val STATUS_MOVING = 1
        private const val STATUS_RE_BACK = 2
    }
}
