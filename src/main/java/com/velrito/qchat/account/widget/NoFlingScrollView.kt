/*
 * A ScrollView that stops passing nested scrolling to its parent when it reaches the top while no
 * finger is down, so momentum left after a release doesn't carry into the parent.
 */
package com.velrito.qchat.account.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.ScrollView

class NoFlingScrollView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    /**
     * True between touches. It starts true, so a scroll to the top before any touch also turns
     * nested scrolling off.
     */
    private var isFling: Boolean = true

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                //   按下时重新打开嵌套滚动
                if (!isNestedScrollingEnabled) isNestedScrollingEnabled = true
                isFling = false
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP
            -> isFling = true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // 当底部层触发滑到顶的事件后，通知父布局停止触发滚动动作
        if (t == 0 && isFling) isNestedScrollingEnabled = false else if (!isNestedScrollingEnabled) isNestedScrollingEnabled =
                true
    }


}
