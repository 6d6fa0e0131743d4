/*
 * Drives an enter animation for its children from one float fraction between 0 and 1. On the first
 * layout pass it sorts the children into lists by the type in their LayoutParams and records each
 * shared element's target rect from its laid-out view. startAnimator then runs a 250 ms
 * ValueAnimator that passes each value to changeState, which fades and slides the sorted views and
 * resizes and moves the shared element views between their from and to rects. sharedElements must
 * be assigned before the first layout or any setToSharedElementsView call, because both read it
 * without a check.
 */
package com.velrito.qchat.common.widget.sharedelement

import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import com.velrito.qchat.R

/**
 * 共享元素显示和隐藏动画使用的布局
 * 功能：按子View的LayoutParams.type把子View分组，每一次动画数值都会经由这个进来然后分发出去。派发到共享元素，渐变布局，位移布局的属性动画。
 * 注意：
 * 1.该动画未开放配置化，全部写死，具体功能看下层具体布局及实现。
 * 2.动画要做好完整流程测试
 */
class SharedElementLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Filled once in onLayout; a child whose params are not this class's LayoutParams joins no
     * list, so the animation never moves it.
     */
    private val alphaList = ArrayList<View>()
    private val alphaBackgroundList = ArrayList<View>()
    private val topList = ArrayList<View>()
    private val bottomList = ArrayList<View>()
    private val shareList = ArrayList<View>()
    /**
     * From rects come from the caller; each to rect is overwritten on the first layout when the
     * model has a view.
     */
    lateinit var sharedElements: ArrayList<SharedElementModel>

    private var isAlpha = false
    /**
     * Takes a Boolean, so it overloads View.setAlpha(Float) rather than replacing it; when true,
     * each shared element view's alpha follows the fraction too.
     */
    fun setAlpha(isAlpha: Boolean) {
        this.isAlpha = isAlpha
    }

    private var isInit = false

    /**
     * Kept so each new start cancels the running one, so only one animator writes to the views at
     * a time.
     */
    private var reboundAnimator: ValueAnimator? = null
    private fun cancelAnim() {
        if (reboundAnimator != null) {
            reboundAnimator?.cancel()
            reboundAnimator = null
        }
    }

    /**
     * 开始共享元素属性动画，布局未初始化时先标记，初始化后再启动
     */
    @JvmOverloads
    fun startAnimator(start: Float, end: Float, startDelay: Long, listenerAdapter: AnimatorListenerAdapter? = null) {
        // Before the first layout the to rects are unknown, so only a flag is kept. The start,
        // end, delay and listener passed here are dropped, and onLayout later runs 0 to 1 with no
        // delay and no listener.
        if (!isInit) {
            prepareStartAnimator = true
            return
        }
        cancelAnim()
        reboundAnimator = ValueAnimator.ofFloat(start, end)
        if (listenerAdapter != null) {
            reboundAnimator?.addListener(listenerAdapter)
        }
        reboundAnimator?.addUpdateListener {
            changeState(it.animatedValue as Float)
        }
        reboundAnimator?.duration = duration
        reboundAnimator?.startDelay = startDelay
        reboundAnimator?.start()
    }

    //设置共享元素
    fun setToSharedElementsView(key: String, view: View) {
        // TextUtils.equals compares by content and allows null; only the first model with a
        // matching key gets the view.
        for (i in sharedElements) {
            if (TextUtils.equals(i.key, key)) {
                i.view = view
                invalidate()
                break
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Grouping runs once, since isInit is set on the first layout pass.
        if (!isInit) {
            isInit = true
            val count = childCount
            for (i in 0 until count) {  //把不同效果的view分成不同集合方便之后方便操作
                val view = getChildAt(i)
                val lp = view.layoutParams
                if (lp is LayoutParams) {
                    when (lp.type) {
                        LayoutParams.TYPE_ALPHA -> {
                            alphaList.add(view)
                        }
                        LayoutParams.TYPE_TOP -> topList.add(view)
                        LayoutParams.TYPE_BOTTOM -> bottomList.add(view)
                        LayoutParams.TYPE_SHARE -> shareList.add(view)
                        LayoutParams.TYPE_ALPHA_BACKGROUND -> alphaBackgroundList.add(view)
                    }
                }
            }
            // Target rects are read after super.onLayout, so positions are window coordinates of
            // the laid-out views and sizes are the measured ones; models without a view keep their
            // to values.
            for (item in sharedElements) {
                val view = item.view
                if (view != null) {
                    view.getLocationInWindow(pos)
                    item.toLeft = pos[0]
                    item.toTop = pos[1]
                    item.toWidth = view.measuredWidth
                    item.toHeight = view.measuredHeight
                }
            }
            // A start requested before layout runs here, once the target rects are known.
            if (prepareStartAnimator) {
                prepareStartAnimator = false
                startAnimator(0f, 1f, 0)
            }
            if (isDelayShow) {
                startAnimator(0f, 1f, 0)
            } else {
                // Puts every grouped child into its fraction-0 pose right away, hiding the content
                // until an animator runs, and requests one more layout pass 100 ms later.
                postDelayed({ requestLayout() }, 100)//100毫秒后强制刷新一次
                changeState()
            }
        }
    }

    private var progress = 1f   //当前进度
    private fun changeState() {
        progress = 0f
        for (item in alphaList) {
            item.alpha = 0f
        }
        for (item in alphaBackgroundList) {
            val background = item.background
            background?.alpha = 0
        }
        for (item in topList) {
            item.alpha = 1f
            item.translationY = (-item.measuredHeight) * 1.0f  //从上方-本身高度位置开始布局
        }
        for (item in bottomList) {
            item.alpha = 1f
            item.translationY = (item.measuredHeight) * 1.0f //从下方+本身高度位置开始布局
        }
    }

    private val duration = 250L//动画时间
    val pos = IntArray(2)
    /**
     * On each frame, alpha views fade in and background drawables go from 0 to 255. Top views
     * slide down from one own height above, and bottom views slide up from one own height below.
     * Each shared rect moves linearly from its from values to its to values. Example: fromLeft
     * 100, toLeft 0 and fraction 0.5 give 100 + (0 - 100) * 0.5 = 50, and background alpha at 0.5
     * is 127 after truncation.
     */
    private fun changeState(fraction: Float) {
        progress = fraction
        for (item in alphaList) {
            item.alpha = fraction
        }
        for (item in alphaBackgroundList) {
            val background = item.background
            background?.alpha = (255 * fraction).toInt()
        }
        //所有变化值用 1-fraction就成了反向的
        for (item in topList) {
            item.alpha = 1f
            item.translationY = (-item.measuredHeight) * (1 - fraction)
        }
        for (item in bottomList) {
            item.alpha = 1f
            item.translationY = (item.measuredHeight) * (1 - fraction)
        }
        for (i in sharedElements) { //对共享元素做所有变化
            i.left = (i.fromLeft + (i.toLeft - i.fromLeft) * fraction).toInt()
            i.top = (i.fromTop + (i.toTop - i.fromTop) * fraction).toInt()
            i.width = (i.fromWidth + (i.toWidth - i.fromWidth) * fraction).toInt()
            i.height = (i.fromHeight + (i.toHeight - i.fromHeight) * fraction).toInt()
            val view = i.view
            if (view != null) {
                if (isAlpha) {
                    view.alpha = fraction
                }
                val lp = view.layoutParams
                // Size goes through the layout params, so each frame requests a new layout of the
                // view; position goes through translation, set to the interpolated window
                // coordinates.
                lp.width = i.width
                lp.height = i.height
                view.translationY = i.top.toFloat()
                view.translationX = i.left.toFloat()
                view.requestLayout()
            }
        }
    }

    //是否在View初始化后立即执行该动画
    private var isDelayShow = false
    private var prepareStartAnimator = false    //是否准备启动动画。



    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun drawChild(canvas: Canvas, child: View, drawingTime: Long): Boolean {
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
    }

    /**
     * Rejecting other params makes the framework convert them through generateLayoutParams, so
     * every child added here carries a type.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun generateLayoutParams(attrs: AttributeSet): ConstraintLayout.LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(lp: ViewGroup.LayoutParams): ViewGroup.LayoutParams {
        return LayoutParams(lp)
    }

    class LayoutParams : ConstraintLayout.LayoutParams {
        companion object {
            const val TYPE_ALPHA = 1
            const val TYPE_TOP = 2
            const val TYPE_BOTTOM = 3
            const val TYPE_SHARE = 4
            const val TYPE_ALPHA_BACKGROUND = 5
        }

        /**
         * A child with no type attribute in XML fades only its background.
         */
        var type: Int = TYPE_ALPHA_BACKGROUND

        constructor(width: Int, height: Int) : super(width, height)

        constructor(source: ViewGroup.LayoutParams) : super(source)

        constructor(c: Context, attrs: AttributeSet) : super(c, attrs) {
            val typedArray = c.obtainStyledAttributes(attrs, R.styleable.SharedElementLayout_Layout);
            // Index 0 is the first attribute of the SharedElementLayout_Layout styleable; recycle
            // hands the array back and must come after the read.
            type = typedArray.getInt(0, type)
            typedArray.recycle();

        }
    }

}
