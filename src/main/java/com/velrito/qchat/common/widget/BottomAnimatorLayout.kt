/*
 * Slides a ConstraintLayout up from below by its own measured height, and slides it back down, by
 * animating translationY. The first onMeasure starts the slide-in unless
 * setIsDefaultStartAnimator(false) is called before it, so the height is known when the slide-in
 * runs. start and stop report their ends to the Listener, whose methods do nothing by default.
 * stop runs once per instance, while stopAndNoListener slides out with no flag and no callback.
 */
package com.velrito.qchat.common.widget

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet

class BottomAnimatorLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    // 是否使用默认开始的动画
    private var isDefaultStartAnimator = true
    // 动画时长
    private var animatorDuration: Long = 200

    /**
     * Set by the first stop, and nothing clears it, so any later stop returns at once.
     */
    private var isOutLayout = false

    /**
     * start and stop dereference this with !! when their animation ends, so it must be set before
     * then.
     */
    private var mListener: Listener? = null

    fun setAnimatorDuration(animatorDuration: Long) {
        this.animatorDuration = animatorDuration
    }

    fun setIsDefaultStartAnimator(isDefaultStartAnimator: Boolean) {
        this.isDefaultStartAnimator = isDefaultStartAnimator
    }

    /**
     * start runs after super.onMeasure so measuredHeight is available. The flag is cleared first
     * so later measure passes do not restart the slide-in.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (isDefaultStartAnimator) {
            isDefaultStartAnimator = false
            start()
        }
    }

    fun setListener(mListener: Listener) {
        this.mListener = mListener
    }

    fun start() {
        // For example, a height of 300 px moves translationY from 300 to 0 over the default 200
        // ms.
        ObjectAnimator.ofFloat(this, "translationY", measuredHeight.toFloat(), 0f).apply {
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    mListener!!.onStartAnimationEnd()
                }
            })
            duration = animatorDuration
            start()
        }
    }

    fun stop() {
        if (isOutLayout) return
        isOutLayout = true


        ObjectAnimator.ofFloat(this, "translationY", 0f, measuredHeight.toFloat()).apply {
            duration = animatorDuration
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    mListener!!.onStopAnimationEnd()
                }
            })
            start()
        }


    }

    /**
     * Skips the isOutLayout check and adds no listener, so it can run more than once and reports
     * nothing.
     */
    fun stopAndNoListener() {

        ObjectAnimator.ofFloat(this, "translationY", 0f, measuredHeight.toFloat()).apply {
            duration = animatorDuration
            start()
        }

    }



    interface Listener {
        fun onStartAnimationEnd() = Unit

        fun onStopAnimationEnd() = Unit
    }


}
