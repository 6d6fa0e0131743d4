package com.velrito.qchat.gallery.gallerypager

import android.content.Context
import android.graphics.Color
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import com.velrito.qchat.ui.widget.BaseAnimCloseView

/**
 * ViewPager twin of ui/widget/BaseAnimCloseView: drag a page to close the pager, click to leave it.
 */
open class BaseAnimCloseViewPager @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null)
    : ViewPager(context, attributeSet) {

    protected var screenHeight = context.applicationContext.resources.displayMetrics.heightPixels.toFloat()
    protected var currentShowView: View? = null
    protected var iAnimClose: IAnimClose? = null
    private var mVelocityTracker: VelocityTracker? = null

    init {
        setBackgroundColor(Color.BLACK)
    }

    fun setAnimClose(iAnimClose: IAnimClose) {
        this.iAnimClose = iAnimClose
    }

    /** The page view that the drag moves, set each time the current page changes. */
    fun setShowView(view: View) {
        currentShowView = view
    }

    protected fun addIntoVelocity(event: MotionEvent) {
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain()
        mVelocityTracker!!.addMovement(event)
    }

    protected fun computeYVelocity(): Float {
        val tracker = mVelocityTracker ?: return 0f
        tracker.computeCurrentVelocity(1000)
        val yVelocity = tracker.yVelocity
        tracker.recycle()
        mVelocityTracker = null
        return yVelocity
    }

    /** Black with the alpha of percent (0..1). */
    protected fun setupBackground(percent: Float) {
        setBackgroundColor(Color.argb((255 * percent.coerceIn(0f, 1f)).toInt(), 0, 0, 0))
    }

    interface IAnimClose : BaseAnimCloseView.IAnimClose
}
