/*
 * Adapts any View to IChildScroll, following the drag with translationY and taking the view's
 * measured height as its limit.
 */
package com.velrito.qchat.common.widget.scroll

import android.view.View

/**
 * 视图自动计算
 */
class MyChildScroll(override val view: View) : IChildScroll {

    override var status: IScrollStatus = IScrollStatus.None

    override fun stopNestedScroll(mSpinner: Int, isFling: Boolean): Int {
        // Same two-thirds rule as the header, but a non-fling release only marks Show, with no
        // callback.
        if (mSpinner > view.measuredHeight * 2 / 3) {
            if(!isFling){
                status=IScrollStatus.Show
            }
            return view.measuredHeight
        } else {
            return 0
        }
    }

    override fun changeScrollHeight(mSpinner: Int) {
        view.translationY = mSpinner.toFloat()
    }

    override fun maxHeight(): Int {
        return view.measuredHeight
    }
}
