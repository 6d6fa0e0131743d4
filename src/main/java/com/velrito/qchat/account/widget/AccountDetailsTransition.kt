/*
 * Slides a view along one translation property between a start and an end value that the owning
 * view supplies on each measure pass. Once startAnimator arms it, the next onMeasure runs
 * enterTransition over 600 ms. exitTransition plays the reverse in 200 ms, starting from wherever
 * a running enter animation has reached, and reports completion through Listener.
 * containerAnimator holds only the enter animation and also acts as its busy flag, cleared when
 * that animation ends or is cancelled.
 */
package com.velrito.qchat.account.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View

class AccountDetailsTransition(propertyName: String) {

    private var propertyName: String? = null

    // ObjectAnimator 是一个可以用于设置 属性动画的类
    private var containerAnimator: ObjectAnimator? = null

    /**
     * Armed by startAnimator and cleared when the enter animation ends or is cancelled, so one
     * call leads to at most one enter run.
     */
    private var isStartAnimator = false

    //   平移动画起始点
    private var startValues = 0f

    //   平移动画结束点
    private var endValues = 0f

    private var mListener: Listener? = null

    interface Listener {
        fun onAnimationEnd()
    }

    init {
        this.propertyName = propertyName
    }

    fun startAnimator() {
        isStartAnimator = true
    }

    fun setListener(mListener: Listener) {
        this.mListener = mListener
    }

    /**
     * Values are stored even when not armed, so a later exitTransition uses the latest measured
     * range.
     */
    fun onMeasure(startValues: Float, endValues: Float, view: View) {
        this.startValues = startValues
        this.endValues = endValues
        if (isStartAnimator) enterTransition(view)
    }

    fun enterTransition(view: View) {
        //   如果动画不为空，表示当前正在执行动画，doNothing
        if (containerAnimator != null) return

        //   通过给定对象的属性名，属性起始点和结束点来创建ObjectAnimator对象
        containerAnimator = ObjectAnimator.ofFloat(view, propertyName, startValues, endValues)
        //   为ObjectAnimator设置动画时间
        containerAnimator!!.duration = 600
        containerAnimator!!.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator?) {
            }

            // Clearing both fields lets the next startAnimator call animate again.
            override fun onAnimationEnd(p0: Animator?) {
                isStartAnimator = false
                containerAnimator = null
            }

            override fun onAnimationCancel(p0: Animator?) {
                isStartAnimator = false
                containerAnimator = null
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }
        })
        //   开始动画
        containerAnimator!!.start()
    }

    /**
     * 重新初始化一个动画
     *
     * 并且允许在当前动画还未结束时使用这种方法
     */
    fun exitTransition(view: View) {

        //   如果当前动画正在执行获取动画当前值作为起始点
        var animitedStartValue: Float = endValues
        // Example: enter runs from 800 to 0 and is at 300 when exit starts, so exit animates from
        // 300 to 800 instead of starting from 0.
        if (containerAnimator != null) {
            //   取消动画会清空 containerAnimator，所以先取当前值
            val animatedValue = containerAnimator?.animatedValue
            containerAnimator?.cancel()

            if (animatedValue is Float) {
                animitedStartValue = animatedValue
            }
            containerAnimator = null
        }

        //   反方向执行平移动画
        val containerAnimator_ = ObjectAnimator
                .ofFloat(view, propertyName, animitedStartValue, startValues)

        containerAnimator_.duration = 200
        containerAnimator_.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(p0: Animator?) {
            }

            // Fires on both end and cancel, so the listener hears about every exit that stops.
            override fun onAnimationEnd(p0: Animator?) {
                if (mListener != null) mListener!!.onAnimationEnd()
            }

            override fun onAnimationCancel(p0: Animator?) {
                if (mListener != null) mListener!!.onAnimationEnd()
            }

            override fun onAnimationRepeat(p0: Animator?) {
            }
        })
        //   开始动画
        containerAnimator_.start()
    }

    fun onDetached() {
        containerAnimator?.removeAllListeners()
        containerAnimator?.cancel()
        containerAnimator = null
    }

}
