/*
 * A nested scroll view that slides up into place from a distance of its own height, using the
 * shared transition helper on translationY.
 */
package com.velrito.qchat.account.widget

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.util.AttributeSet

class BottomNestedScrollView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : NestedScrollView(context, attrs, defStyleAttr), IMyTransition {

    private val accountDetailsTransition = AccountDetailsTransition("translationY")

    fun startAnimator() {
        accountDetailsTransition.startAnimator()
        // requestLayout forces a measure pass, and that pass is where the armed animation actually
        // starts.
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Start is the measured height and end is 0, so entering slides the view up by its full
        // height and exiting slides it back down.
        accountDetailsTransition.onMeasure(measuredHeight.toFloat(), 0f, this)
    }

    fun setListener(mListener: AccountDetailsTransition.Listener) {
        accountDetailsTransition.setListener(mListener)
    }

    override fun enterTransition() {
        accountDetailsTransition.enterTransition(this)
    }

    override fun exitTransition() {
        accountDetailsTransition.exitTransition(this)
    }

    override fun onDetachedFromWindow() {
        accountDetailsTransition.onDetached()
        super.onDetachedFromWindow()
    }
}
