package com.velrito.qchat.common.widget.scroll

import android.view.View

interface IChildScroll {

    /**
     * 当前的显示控件
     */
    val view: View

    /**
     * 最大高度 自己的或者父容器的
     */
    fun maxHeight(): Int

    /**
     * Default is zero: the child can collapse fully.
     */
    fun minHeight(): Int {
        return 0
    }

    /**
     * Container sets this as the drag moves between states.
     */
    var status: IScrollStatus

    /**
     * 拉动过程中
     *
     * @param mSpinner 拉动高度
     */
    fun changeScrollHeight(mSpinner: Int)

    /**
     * 拉动结束后 是否需要达到标准高度
     * @param mSpinner 拉动高度
     * @param isFling 是否是快速滑动
     */
    fun stopNestedScroll(mSpinner: Int, isFling: Boolean): Int

}
