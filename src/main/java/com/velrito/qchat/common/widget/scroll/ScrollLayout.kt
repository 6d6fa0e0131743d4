/*
 * Wraps one scrolling content view between an optional header above it and an optional footer
 * below it, and turns over-scroll from touches, nested scrolls and flings into a damped vertical
 * offset. Raw drag distance builds up in mTotalUnconsumed; totalUnconsumedToSpinner damps it into
 * mSpinner, and move applies that offset to the content and to the header or footer. When a
 * gesture ends, onStopNestedScroll or computeScroll asks the header or footer for a resting
 * offset, and animSpinner animates there through move. At each new gesture initScroll stops motion
 * and rebuilds the raw total from the current offset with spinnerToTotalUnconsumed, so dragging
 * resumes without a jump.
 */
package com.velrito.qchat.common.widget.scroll

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.view.NestedScrollingChildHelper
import android.support.v4.view.NestedScrollingParent
import android.support.v4.view.NestedScrollingParentHelper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.OverScroller
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils

/**
 * 增加header和footer
 * 实现各种回弹功能
 */
open class ScrollLayout @JvmOverloads constructor(
    context: Context
    , attrs: AttributeSet? = null
    , defStyleAttr: Int = 0
) : ViewGroup(context, attrs,defStyleAttr), NestedScrollingParent {

    // 因为header和footer分别是top和bottom 因此垂直滚动

    companion object {
        /**
         * Caps the damped offset: computeDamp never returns more than base times this rate, and
         * computeScroll uses it in its fling limits.
         */
        const val mMaxDragRate = 1.5f//最大露出屏幕大小

    }

    /**
     * Filled in onMeasure from the child whose LayoutParams type is TYPE_TOP; a later child of the
     * same type replaces an earlier one.
     */
    private var header: IChildScroll? = null // 第一个顶部的child
    private var footer: IChildScroll? = null // 第二个底部的child

    /**
     * Raw, undamped distance of the current gesture: positive pulls the header out, negative pulls
     * the footer out. It is the input of totalUnconsumedToSpinner.
     */
    private var mTotalUnconsumed: Int = 0
    private var mCurrentVelocity = 0//获取当前的速度
    private var isFling = false
    /**
     * Scroller position seen on the previous computeScroll frame, so that each frame moves only by
     * the difference; zero means no fling has started yet.
     */
    private var mLastScrollerY = 0
    /**
     * Reset to the latest Y on every ACTION_MOVE, so each move adds only its own increment to
     * mTotalUnconsumed.
     */
    private var mInitialMotionY = 0f// 初始Y事件

    private var animationRunnable: Runnable? = null//回弹的
    /**
     * Damped offset that is actually applied: positive moves the content down with the header
     * shown, negative moves it up with the footer shown. Only move writes it.
     */
    var mSpinner = 0//HEADER和FOOTER的位置
    private var reboundAnimator: ValueAnimator? = null
    /**
     * Forwards nested scroll and fling events on to this view's own nested-scrolling parent, so
     * outer containers still see what this layout does not consume.
     */
    private var mNestedChild:NestedScrollingChildHelper = NestedScrollingChildHelper(this)//专用处理child嵌套滚动
    private var mNestedParent:NestedScrollingParentHelper = NestedScrollingParentHelper(this)
    /**
     * Filled by dispatchNestedScroll with how far this view moved in the window; index 1 is added
     * to the unconsumed dy in onNestedScroll.
     */
    private var mParentOffsetInWindow: IntArray = IntArray(2)//处理嵌套

    private var mTarget: View? = null // 用户设定的content.
    private var mHeaderTriggerRate: Float = 1.0f//头部触发刷新功能的临界值
    private var mFooterTriggerRate: Float = 1.0f//尾部触发刷新功能的临界值
    /**
     * Halves raw distance in computeDamp before damping, and counterComputeDamp divides by it to
     * undo that.
     */
    private var mDragRate = .5f//内容正常移动 最大是sHeight / 2
    /**
     * Runs flings for computeScroll; it always starts at 0, so its position is read only as
     * per-frame deltas.
     */
    private var mScroller: OverScroller = OverScroller(context)
    private var mTouchSlop = 0
    private var mMinimumVelocity = 0
    private var mMaximumVelocity = 0

    /**
     * Touch slop and fling velocity thresholds are scaled for this device's density; only
     * mMinimumVelocity is read by the fling logic.
     */
    init {
        val configuration = ViewConfiguration.get(context)
        mTouchSlop = configuration.scaledTouchSlop
        mMinimumVelocity = configuration.scaledMinimumFlingVelocity
        mMaximumVelocity = configuration.scaledMaximumFlingVelocity
    }

    // 测量的时候就把header和footer拿到
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are classified on each measure pass, so header, footer and mTarget are only set
        // after the first measure; onLayout and move depend on that.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        for (i in 0 until childCount) {
            val child = getChildAt(i)

            val childView = child
            val childLayoutParams = childView.layoutParams

            if (childLayoutParams is LayoutParams) {
                val lp = childLayoutParams
                when (lp.type) {
                    // A child that implements IChildScroll is used as it is; any other view is
                    // wrapped, and the wrapper is made again on each measure pass.
                    LayoutParams.TYPE_TOP -> header = createIChildScroll(child)
                    LayoutParams.TYPE_BOTTOM -> footer = createIChildScroll(child)
                    LayoutParams.TYPE_SCROLL -> mTarget = child
                    else -> {
                    }
                }
            }

            // Every child, whatever its type, is measured against this layout's own specs.
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
        }
    }

    // 布置的时候
    // 就不管有几个了 我们都按照 top content footer
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are placed in a fixed order: header above the content's top edge, content
        // filling the rest, footer just below the bottom edge, out of view until it is translated
        // up.
        val width = measuredWidth
        val height = measuredHeight

        val paddingLeft = paddingLeft
        val paddingRight = paddingRight
        var paddingTop = paddingTop

        // The header's minHeight stays visible above the content, so the content's top moves down
        // by that amount.
        if (header != null) {//fixme 在NONE的时候  滚动 弹不了
            paddingTop += header!!.minHeight()
        }

        val realWidth = width - paddingLeft - paddingRight// 实际可以摆放的地方

        // 都可null
        if (header != null) {

            val childHeader = header!!.view
            val childHeaderHeight = childHeader.measuredHeight
            val childHeaderWidth = childHeader.measuredWidth

            // The header is centred horizontally within the padded width, and its bottom edge sits
            // on the content's top.
            var centerX = realWidth / 2 + paddingLeft

            childHeader.layout(
                centerX - (childHeaderWidth / 2), paddingTop - childHeaderHeight
                , centerX + (childHeaderWidth / 2), paddingTop
            )
        }

        // The content runs down to the full measured height, so canToUp only allows footer pulls
        // when this fills the space inside the padding.
        if (mTarget != null) {
            mTarget!!.layout(
                paddingLeft, paddingTop
                , paddingLeft + realWidth, height
            )
        }

        if (footer != null) {
            val childFooter = footer!!.view
            val childFooterHeight = childFooter.measuredHeight
            val childFooterWidth = childFooter.measuredWidth

            // The footer starts at the left edge, not at paddingLeft, and sits entirely below the
            // visible area.
            childFooter.layout(
                0, height
                , childFooterWidth, height + childFooterHeight
            )
        }

    }

    //创建每一个child接口
    //通用slide view和scroll view
    private fun createIChildScroll(child: View): IChildScroll {

        // Lets header and footer views supply their own scroll behaviour; any plain view gets the
        // generic wrapper.
        if (child is IChildScroll) {
            return child
        } else {
            return MyChildScroll(child)
        }
    }

    /**
     * While the header or footer is in Finish the layout refuses to intercept, so the content gets
     * the gesture; otherwise it uses the default ViewGroup decision.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // 当拉起刷新的时候，拉起的内容是覆盖在list之上，所以
        // event不是直接传递到list的 ，依然还是ScrollLayout

        // 当处于拉起的状态的时候，我们是直接处理的move 并且 consume到这里
        // 所以这里默认是没问题的
        // 当处于fixed状态的时候，我们应该直接拦截给list。
        if (header != null) {
            // In Finish the event is not intercepted, so the gesture goes to the list.
            if (header!!.status == IScrollStatus.Finish) {
                // 不拦截给list
                return false
            }
        }

        // Same rule for the footer: a Finish footer lets touches through to the content.
        if (footer != null) {
            if (footer!!.status == IScrollStatus.Finish) {
                return false
            }
        }

        return super.onInterceptTouchEvent(ev)
    }

    // 这个for touch事件
    // 如果把刷新空间打开了
    // 那么就感觉不到其他事件的发生了
    // 因为此时已经消费了你的事件
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 当拉起刷新的时候，拉起的内容是覆盖在list之上，所以
        // event不是直接传递到list的 ，依然还是ScrollLayout

        // 当处于拉起的状态的时候，我们是直接处理的move 并且 consume到这里
        // 所以这里默认是没问题的
        // 当处于fixed状态的时候，我们应该直接拦截给list。
        if (header != null) {
            // Returning false here for a Finish header means this layout does not take the DOWN,
            // so it gets no later events of that gesture.
            if (header!!.status == IScrollStatus.Finish) {
                // 不拦截给list
                return false//不管发生什么事件都false
            }
        }

        if (footer != null) {
            if (footer!!.status == IScrollStatus.Finish) {
                return false
            }
        }

        // Only the masked action constants are matched, so pointer-down or pointer-up events of a
        // second finger fall through to the default handling.
        val action = event.action

        when (action) {
            // Consuming the DOWN is what makes the later MOVE and UP events arrive here.
            MotionEvent.ACTION_DOWN -> {
                // 初始化
                initScroll()

                mInitialMotionY = event.y
                return true
            }
            // Direct touch dragging always accumulates into mTotalUnconsumed; the damping step
            // decides whether anything moves.
            MotionEvent.ACTION_MOVE -> {
                if (header != null) {
                    if (header!!.status == IScrollStatus.None) {
                        header!!.status = IScrollStatus.PULL
                    }
                }
                val y = event.y
                // Positive when the finger moves down. For example, a move from y=300 to y=340
                // adds 40 to the raw total, which pulls the header further out.
                val dy = y - mInitialMotionY
                // 消耗过了
                mTotalUnconsumed = (mTotalUnconsumed + dy).toInt()
                totalUnconsumedToSpinner(mTotalUnconsumed)
                // 第二次消费
                mInitialMotionY = y
            }
            // UP and CANCEL both run the same settle logic as the end of a nested scroll.
            MotionEvent.ACTION_UP -> {
                onStopNestedScroll()
            }
            MotionEvent.ACTION_CANCEL -> {
                onStopNestedScroll()
            }
        }

        return super.onTouchEvent(event)
    }

    // 所有的touch都算作一个事件
    private fun initScroll() {
        // Stopping the scroller and any rebound lets a new touch catch the header or footer
        // wherever it is.
        mScroller.forceFinished(true)
        cancelAnim()
        isFling = false
        mLastScrollerY = 0
        // Rebuilds the raw total from the damped offset. With a 1000 px layout, a header maxHeight
        // of 300 and mSpinner 100, the result is 200, which damps back to 100.
        mTotalUnconsumed = spinnerToTotalUnconsumed(mSpinner)
    }

    //NestedScrollingParent回调
    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        // Accepts any vertical nested scroll; the isNestedScrollingEnabled call also switches on
        // the child helper.
        return isNestedScrollingEnabled() && nestedScrollAxes and View.SCROLL_AXIS_VERTICAL != 0
    }

    override fun onNestedScrollAccepted(child: View, target: View, axes: Int) {
        mNestedParent.onNestedScrollAccepted(child, target, axes)
        // Starts a vertical nested scroll with this view's own parent, so that the dispatch calls
        // in the other callbacks reach it.
        mNestedChild.startNestedScroll(axes and View.SCROLL_AXIS_VERTICAL)
        initScroll()
    }

    override fun onNestedScroll(target: View, dxConsumed: Int, dyConsumed: Int, dxUnconsumed: Int, dyUnconsumed: Int) {
        cancelAnim()
        // The outer parent is offered the leftovers first; any distance by which it moves this
        // view is then counted back into dy below.
        mNestedChild.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, mParentOffsetInWindow)
        // Negative dy means the content is already at its top and the user drags down, so the
        // header is pulled; positive dy pulls the footer.
        val dy = dyUnconsumed + mParentOffsetInWindow[1]
        if (dy != 0) {
            if (header != null && dy < 0) {
                if (header!!.status == IScrollStatus.None) {
                    header!!.status = IScrollStatus.PULL
                }
            }

            if (footer != null && dy > 0) {
                if (footer!!.status == IScrollStatus.None) {
                    footer!!.status = IScrollStatus.PULL
                }
            }
            // The sign is flipped because nested dy is positive for an upward finger, while the
            // raw total is positive for a downward pull.
            mTotalUnconsumed -= dy
            totalUnconsumedToSpinner(mTotalUnconsumed)
        }
    }

    // 传递消耗
    override fun onNestedPreScroll(target: View, dx: Int, dy: Int, consumed: IntArray) {
        // Runs before the child scrolls: when the header or footer is out and the user scrolls
        // back toward rest, the offset is taken back first.
        cancelAnim()
        var consumeY = 0
        // A positive product means the scroll goes toward zero. For example, with a total of 50
        // and dy 80, 50 is consumed, the total becomes 0, and the other 30 goes on to the parent.
        if (mTotalUnconsumed * dy > 0) {
            consumeY = dy// 同向
            //消耗滚动
            if (Math.abs(dy) > Math.abs(mTotalUnconsumed)) {
                // consumeY takes the total's sign, which matches dy here, so the consumed amount
                // never goes past rest.
                consumeY = mTotalUnconsumed
                mTotalUnconsumed = 0
            } else {
                mTotalUnconsumed -= consumeY
            }

            totalUnconsumedToSpinner(mTotalUnconsumed)

            if (header != null && mSpinner > 0) {
                if (header!!.status == IScrollStatus.None) {
                    header!!.status = IScrollStatus.PULL
                }
            }

            if (footer != null && mSpinner < 0) {
                if (footer!!.status == IScrollStatus.None) {
                    footer!!.status = IScrollStatus.PULL
                }
            }

        } else {
            // 不动
            if (dy > 0 && canToUp() && footer != null) {
                // footer未展示时 由这里消耗上拉
                if (footer!!.status != IScrollStatus.Show) {
                    //消耗滚动
                    consumeY = dy
                    // An upward scroll at the content's bottom is taken here so the footer pulls
                    // out before the child sees it; this happens only while the footer is not
                    // already Show.
                    mTotalUnconsumed -= consumeY
                    totalUnconsumedToSpinner(mTotalUnconsumed)

                    if (footer != null && mSpinner < 0) {
                        if (footer!!.status == IScrollStatus.None) {
                            footer!!.status = IScrollStatus.PULL
                        }
                    }
                }
            }
        }

        //传递给NestedParent
        mNestedChild.dispatchNestedPreScroll(dx, dy - consumeY, consumed, null)

        //统计消耗
        consumed[1] += consumeY
    }

    // 所以判断能不能子滚动是基于Child的消耗量和Child的本身属性
    override fun isNestedScrollingEnabled(): Boolean {
        // Always reports true and keeps the child helper enabled, so nested scrolling cannot be
        // turned off from outside.
        mNestedChild.setNestedScrollingEnabled(true)
        return true
    }

    override fun onStopNestedScroll(child: View) {
        mNestedParent.onStopNestedScroll(child)
        mNestedChild.stopNestedScroll()
        // Clears this view's nested state toward its own parent, then settles the offset.
        onStopNestedScroll()
    }

    private fun onStopNestedScroll() {
        // Nothing happens when already at rest; otherwise the header or footer chooses a resting
        // offset.
        if (mSpinner != 0) {
            // 这里并不会触发刷新
            // 回弹与刷新是不同的过程
            // 回弹就是 不到最大值 我就回弹
            var endSpinner = 0
            var maxDragHeight = 0

            if (mSpinner > 0 && header != null) {
                // 下拉
                maxDragHeight = header!!.maxHeight()
                // The header receives its positive offset; the footer gets the negated offset and
                // its answer is negated back, so both see positive values.
                endSpinner = header!!.stopNestedScroll(mSpinner, false)// 默认0，不动

            } else if (mSpinner < 0 && footer != null) {
                // 上拉
                maxDragHeight = -footer!!.maxHeight()
                // With no footer a negative offset keeps endSpinner 0, so the content springs back
                // to rest.
                endSpinner = -footer!!.stopNestedScroll(-mSpinner, false)

            }

            // During a fling, computeScroll does the settling once the scroller finishes, so no
            // animation is started here.
            if (!isFling) {
                if (mSpinner > 0 && header != null) {
                    if (header!!.status == IScrollStatus.Finish) {
                        return
                    }
                } else if (mSpinner < 0 && footer != null) {
                    if (footer!!.status == IScrollStatus.Finish) {
                        return
                    }
                } else if (mSpinner < 0) {
                    return
                }

                // A Finish header or footer keeps its offset. Because the distance in px2dp is
                // clamped to exactly 30 on both sides, this rebound always lasts 300 ms.
                val dp = DeviceUtils.px2dp(Math.abs(mSpinner - maxDragHeight).toFloat()).toInt()
                animSpinner(endSpinner, 0, 10 * Math.min(Math.max(dp, 30), 30).toLong())//fixme 减缓下拉距离未达底部的 回弹时间
            }
        }
    }

    /**
     * 正在滚动
     */
    override fun onNestedPreFling(target: View, velocityX: Float, velocityY: Float): Boolean {
        // startFlingIfNeed returns false in every case, so isFling is true unless the outer parent
        // consumed the pre-fling; the return value tells the child whether its fling was taken.
        isFling = !(startFlingIfNeed(-velocityY)
                || mNestedChild.dispatchNestedPreFling(velocityX, velocityY))
        return !isFling
    }

    /**
     * 正至停止滚动
     */
    override fun onNestedFling(target: View, velocityX: Float, velocityY: Float, consumed: Boolean): Boolean {
        // Only forwards to the outer parent; a fling that reaches here is driven by computeScroll
        // while isFling is set.
        return mNestedChild.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    /**
     * Cancelling also calls the animator's end listeners, so the PULL to None reset below can run
     * on a cancel.
     */
    private fun cancelAnim() {
        if (reboundAnimator != null) {
            reboundAnimator!!.cancel()
            reboundAnimator = null
        }
    }

    /**
     * Shortcut with no extra listener, used for rebounds inside this view.
     */
    private fun animSpinner(endSpinner: Int, startDelay: Long, duration: Long) {
        animSpinner(endSpinner, startDelay, duration, null)
    }

    fun animSpinner(endSpinner: Int, startDelay: Long, duration: Long, listener: AnimatorListenerAdapter?) {
        cancelAnim()
        animationRunnable = null
        // Animates from the current offset to endSpinner; every frame goes through move, so
        // mSpinner follows the animation.
        reboundAnimator = ValueAnimator.ofInt(mSpinner, endSpinner)
        if (reboundAnimator != null) {
            // Once back at offset 0, a header or footer still in PULL returns to None; other
            // states are left alone.
            reboundAnimator!!.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (mSpinner == 0) {
                        // 这里就是回弹到初始位置
                        // 就把focus flag = none
                        if (header != null) {
                            if (header!!.status === IScrollStatus.PULL) {
                                header?.status = IScrollStatus.None
                            }
                        }

                        if (footer != null) {
                            if (footer!!.status === IScrollStatus.PULL) {
                                footer?.status = IScrollStatus.None
                            }
                        }
                    }
                }
            })
        }

        // The caller's listener is added after the reset listener, so it sees the status that
        // reset leaves behind.
        if (listener != null) {
            reboundAnimator?.addListener(listener)
        }

        // The animated value is an Int because the animator was built with ofInt.
        reboundAnimator?.addUpdateListener { animation ->
            move((animation.animatedValue as Int))
        }

        reboundAnimator?.setDuration(duration)
        reboundAnimator?.startDelay = startDelay
        reboundAnimator?.start()
    }

    /**
     * The inverse of totalUnconsumedToSpinner. It uses the same branch order, so offset to raw
     * total and back returns about the same offset.
     */
    private fun spinnerToTotalUnconsumed(spinner: Int): Int {
        var mTotalUnconsumed = spinner
        if (mTotalUnconsumed > 0 && header != null) {
            // header 的上提
            if (header!!.status === IScrollStatus.Show) {
                // While Show, offsets up to maxHeight map to themselves and only the excess beyond
                // maxHeight is undone; this mirrors the damped branch of totalUnconsumedToSpinner.
                if (mTotalUnconsumed > header!!.maxHeight()) {
                    //该阶段为回弹
                    mTotalUnconsumed = header!!.maxHeight() + counterComputeDamp(mTotalUnconsumed - header!!.maxHeight(), header!!.maxHeight())
                } else {
                    //该阶段为展示
                    mTotalUnconsumed = spinner
                }
                return mTotalUnconsumed
            }
        }

        if (mTotalUnconsumed < 0 && footer != null) {
            // footer 的上拉
            if (footer!!.status === IScrollStatus.Show) {
                if (-mTotalUnconsumed > footer!!.maxHeight()) {
                    mTotalUnconsumed = -(footer!!.maxHeight() + counterComputeDamp(-mTotalUnconsumed - footer!!.maxHeight(), footer!!.maxHeight()))
                }
                return mTotalUnconsumed
            }
        }

        // Outside Show the whole offset was damped, so all of it is undone against the header or
        // footer maxHeight.
        if (mTotalUnconsumed > 0 && header != null) {
            mTotalUnconsumed = counterComputeDamp(mTotalUnconsumed, header!!.maxHeight())
        } else if (mTotalUnconsumed < 0 && footer != null) {
            mTotalUnconsumed = -counterComputeDamp(-mTotalUnconsumed, footer!!.maxHeight())
        } else {
            if (mTotalUnconsumed > 0) {
                // With no header or footer on that side, the damping base is one sixth of this
                // layout's height.
                mTotalUnconsumed = counterComputeDamp(mTotalUnconsumed, measuredHeight / 6)

            } else {
                mTotalUnconsumed = -counterComputeDamp(-mTotalUnconsumed, measuredHeight / 6)
            }
        }

        return mTotalUnconsumed
    }

    //总滚动量阻尼滚动
    private fun totalUnconsumedToSpinner(mTotalUnconsumed: Int) {
        // Chooses the damping base from the direction and from header or footer state, then
        // applies the result through move; a zero total leaves the view unmoved.
        var spinner = 0

        //分为顶部阻尼和底部阻尼
        if (mTotalUnconsumed > 0 && header != null) {
            // header 的上提
            if (header!!.status === IScrollStatus.Show) {
                // In Show, the first maxHeight pixels follow the finger 1:1 and only the overshoot
                // is damped. For example, with maxHeight 300, a raw 400 gives 300 plus the damped
                // value of 100.
                if (mTotalUnconsumed > header!!.maxHeight()) {
                    //该阶段为回弹
                    spinner = header!!.maxHeight() + computeDamp(mTotalUnconsumed - header!!.maxHeight(), header!!.maxHeight())

                    move(spinner)
                } else {
                    //该阶段为展示
                    spinner = mTotalUnconsumed

                    move(spinner)
                }
                return
            }
        }

        // Footer pulls need canToUp; without it a negative total moves nothing.
        if (mTotalUnconsumed < 0 && footer != null) {
            // footer 的上拉
            if (footer!!.status === IScrollStatus.Show && canToUp()) {
                if (mTotalUnconsumed < -footer!!.maxHeight()) {
                    spinner = -(footer!!.maxHeight() + computeDamp(-mTotalUnconsumed - footer!!.maxHeight(), footer!!.maxHeight()))
                    move(spinner)
                } else {
                    //出现子滚动
                    // 这里有一个事件一致性的问题
                    spinner = mTotalUnconsumed
                    move(spinner)
                }
                return
            }
        }

        // Outside Show the whole distance is damped, so the header slows from the start of the
        // pull.
        if (mTotalUnconsumed > 0 && header != null) {
            spinner = computeDamp(mTotalUnconsumed, header!!.maxHeight())

            move(spinner)
        } else if (mTotalUnconsumed < 0 && footer != null && canToUp()) {
            spinner = -computeDamp(-mTotalUnconsumed, footer!!.maxHeight())

            move(spinner)
        } else {
            // Positive totals with no header still move the content, damped against a sixth of the
            // height; negative ones need canToUp.
            if (mTotalUnconsumed > 0) {
                spinner = computeDamp(mTotalUnconsumed, measuredHeight / 6)

                move(spinner)
            } else if (mTotalUnconsumed < 0 && canToUp()) {
                spinner = -computeDamp(-mTotalUnconsumed, measuredHeight / 6)

                move(spinner)
            }
        }
    }

    //滚动可运行
    open fun move(y: Int) {
        // Offsets of zero or more go to the header; when there is no header, or the offset is
        // negative, the footer path takes it if a footer exists, and with neither the call does
        // nothing.
        if (header != null && y >= 0) {
            // header 的上提和下拉
            header!!.changeScrollHeight(y)
            mTarget?.translationY = y.toFloat()
            footer?.view?.translationY = 0f
            mSpinner = y//已改 mSpinner
        } else if (footer != null) {//fixme 这步做了 footer上拉
            // footer 的上提
            footer!!.view.translationY = y.toFloat()
            // The footer is translated by the same offset as the content, so it stays attached to
            // the content's bottom.
            footer!!.changeScrollHeight(y)
            mTarget?.translationY = y.toFloat()
            mSpinner = y
        }
    }

    /**
     * Starts the scroller from 0 with the given velocity and no bounds, so computeScroll can read
     * per-frame deltas from it; below the minimum velocity nothing starts.
     */
    private fun startFlingIfNeed(velocityY: Float): Boolean {
        if (Math.abs(velocityY) > mMinimumVelocity) {
            // The full integer range is used as the scroll bounds, so the scroller does not stop
            // on its own.
            mScroller.fling(
                0, 0, 0, velocityY.toInt(), 0
                , 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0
            )
            mScroller.computeScrollOffset()
            cancelAnim()
            invalidate()
        }
        // The result is false whether or not a fling started.
        return false
    }

    /**
     * Called on each redraw during a fling. It turns scroller deltas into offset changes, clamps
     * them, and when the scroller ends it animates to a resting offset.
     */
    override fun computeScroll() {
        if (!isFling) {
            return
        } else {
            if (mScroller.computeScrollOffset()) {
                // The scroller is driven with the negated fling velocity, so a negative dy here
                // moves the offset down toward the footer side.
                val currY = mScroller.currY
                val dy = currY - mLastScrollerY
                var newY = mSpinner
                // While the header is out, a downward delta first pulls it back in, and stops at 0
                // rather than crossing into the footer side.
                if (dy < 0) {
                    // 向下
                    if (newY > 0) {
                        // 展示区域 (上拉刷新)相反为footer
                        //fixme 上拉刷新时 执行
                        newY += dy
                        // The clamp keeps a fling that closes the header from opening the footer.
                        if (newY < 0) {
                            // 出现子滚动
                            // 这里有点复杂，不介绍了
                            newY = 0
                        }
                        move(newY)
                    } else {
                        //fixme 上拉版本刷新好像没有fling
                        // 出现子滚动，dy依然递给footer
                        // 该阶段为回弹阶段
                        // 滑出屏幕
                        if (canToUp()) { //fiexd content is match parent
                            // Footer overscroll only happens when it is Show and the content is at
                            // its bottom; any other case stops the scroller so that settling
                            // starts.
                            if (footer != null) {
                                if (footer!!.status === IScrollStatus.Show) {
                                    newY += dy
                                    // A clamped newY is not passed to move here; it is used only
                                    // by the settle step below once the scroller is forced to
                                    // finish.
                                    if (footer != null && -newY > footer!!.maxHeight()) {
                                        //适配footer模糊,footer配合headerDefaultHeight
                                        newY = -(footer!!.maxHeight() * mMaxDragRate * 0.8f).toInt()
                                        mScroller.forceFinished(true)
                                    } else if (-newY > measuredHeight / 8 * mMaxDragRate) {
                                        newY = -(measuredHeight / 8 * mMaxDragRate).toInt()
                                        mScroller.forceFinished(true)
                                    } else {
                                        move(newY)
                                    }
                                } else {
                                    mScroller.forceFinished(true)
                                }
                            } else {
                                mScroller.forceFinished(true)
                            }
                        }
                    }
                } else if (dy > 0) {//fixme 上拉版本刷新 footer fling无效
                    //向上
                    if (newY < 0) {//未做
                        // 展示区域 (上拉刷新)
                        // 滑进屏幕
                        newY += dy
                        if (newY > 0) {
                            // 出现子滚动
                            newY = 0
                        }
                        move(newY)
                    } else {
                        // Mirror of the footer branch: the header only overscrolls when the
                        // content is at its top and the header is Show.
                        if (canToDown()) {
                            if (header != null) {
                                if (header!!.status === IScrollStatus.Show) {
                                    //模糊效果
                                    newY += dy
                                    if (header != null && newY > header!!.maxHeight()) {
                                        //适配header模糊,header配合headerDefaultHeight
                                        newY = (header!!.maxHeight() * mMaxDragRate * 0.8f).toInt()
                                        mScroller.forceFinished(true)
                                    } else if (newY > measuredHeight / 8 * mMaxDragRate) {
                                        newY = (measuredHeight / 8 * mMaxDragRate).toInt()
                                        mScroller.forceFinished(true)
                                    } else {
                                        move(newY)
                                    }
                                } else {
                                    mScroller.forceFinished(true)
                                }
                            } else {
                                mScroller.forceFinished(true)
                            }
                        }
                    }
                }

                // The rest point is computed once, when the scroller ends naturally or after a
                // clamp forced it to finish.
                if (mScroller.isFinished) {
                    var endSpinner = 0
                    if (header != null && newY > 0) {
                        // 下拉
                        if (header!!.status == IScrollStatus.Show) {
                            endSpinner = header!!.stopNestedScroll(newY, true)// 默认0，不动
                        }

                    } else if (footer != null && newY < 0) {
                        //未做
                        // 上拉
                        if (footer!!.status === IScrollStatus.Show) {
                            // Both branches give the same result: a footer pulled past half its
                            // view height rests at -maxHeight, and anything less springs back to
                            // 0.
                            if (-newY > footer!!.view.measuredHeight) {
                                endSpinner = -footer!!.maxHeight()
                            } else if (-newY > footer!!.view.measuredHeight / 2) {
                                endSpinner = -footer!!.maxHeight()
                            }
                        }
                    }

                    // The duration is 10 ms per dp of remaining distance, clamped between 300 and
                    // 1000 ms.
                    animSpinner(endSpinner, 0, 10 * Math.min(Math.max(DeviceUtils.px2dp(Math.abs(newY - endSpinner).toFloat()).toInt(), 30), 100).toLong())
                } else {
                    invalidate()
                }

                // The position is kept so that the next frame's dy is only the new movement.
                mLastScrollerY = currY
            } else {
                // Resets for the next fling once the scroller reports no more motion.
                mLastScrollerY = 0
            }
        }
    }

    /**
     * Exponential damping: the raw total is halved, then the result approaches base*1.5 as the
     * drag grows against this layout's height. With height 1000 and base 300, a total of 1000
     * gives min(450*(1-100^-0.5), 500) = 405.
     */
    private fun computeDamp(total: Int, base: Int): Int {
        // 修改最大拉出阻尼效果
        val height = measuredHeight.toDouble()
        // A negative total is treated as 0, so the caller must pass a magnitude and apply the sign
        // itself.
        val drag = Math.max(0f, total * mDragRate).toDouble()
        // The min with drag means small pulls follow the halved distance, and the curve takes over
        // as the pull grows; a zero height is replaced by 1 to avoid dividing by zero.
        return Math.min(
            base * mMaxDragRate * (1 - Math.pow(100.0
                , -drag / (if (height == 0.0) 1.0 else height)))
            , drag
        ).toInt()
    }

    // 反转一下动画公式
    // 因为header和footer都有从底部与从顶部的逻辑，这时候只需要做一下镜像走向即可。
    // 绝大部分情况下，header和footer都是同方向的。
    private fun counterComputeDamp(total: Int, base: Int): Int {
        // Solves computeDamp for the total. With height 1000 and base 300, an offset of 100 gives
        // max(-log100(1-100/450)*1000, 100) = max(54.5, 100), divided by 0.5, which is 200.
        return (Math.max(-log(100.0, 1 - total.toDouble() / (base * mMaxDragRate)) * measuredHeight, total.toDouble()) / mDragRate).toInt()
    }

    /**
     * Returns the logarithm of the second argument in the base given by the first, so log(100.0,
     * x) is log base 100 of x.
     */
    private fun log(value: Double, base: Double): Double {
        return Math.log(base) / Math.log(value)
    }

    // content已到底部且高度刚好填满布局时才允许上拉
    private fun canToUp(): Boolean {
        // Footer pulls need the content unable to scroll further down and exactly as tall as the
        // space inside the padding.
        return if (!mTarget!!.canScrollVertically(1)) {
            if (mTarget!!.measuredHeight == measuredHeight - paddingTop - paddingBottom) {
                true
            } else {
                false
            }
        } else {
            false
        }
    }

    private fun canToDown(): Boolean {
        // True when the content cannot scroll further up, meaning it is at its top.
        return !mTarget!!.canScrollVertically(-1)
    }

    // GenerateLayoutParams
    override fun generateLayoutParams(p: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        // Converts foreign params; they get the default type TYPE_SCROLL.
        return LayoutParams(p)
    }

    override fun generateLayoutParams(attrs: AttributeSet): ViewGroup.LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams): Boolean {
        // Children added with plain ViewGroup params fail this check and are converted through
        // generateLayoutParams.
        return p is LayoutParams
    }

    /**
     * Carries the role each child plays: header, footer or scrolling content.
     */
    class LayoutParams : ViewGroup.LayoutParams {

        var type = TYPE_SCROLL

        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
            // The type is read from the first attribute of the ScrollLayout_Layout styleable,
            // falling back to TYPE_SCROLL.
            val array = c.obtainStyledAttributes(attrs, R.styleable.ScrollLayout_Layout)
            type = array.getInt(0, type)

            array.recycle()
        }

        constructor(width: Int, height: Int) : super(width, height)

        /**
         * Params copied from another type keep the default TYPE_SCROLL, since only the size fields
         * are taken over.
         */
        constructor(source: ViewGroup.LayoutParams) : super(source)

        companion object {
            const val TYPE_TOP = 1//touch事件 无法获取 无法滑动,按钮和链接的布局位置
            const val TYPE_BOTTOM = 2//bottom在实现中不要使用
            const val TYPE_SCROLL = 3//scroller touch事件能获取 能滑动
        }
    }
}
