/*
 * Passes the parent layout's refresh and load-more hooks to a listener set from outside, so data
 * fetching is supplied without subclassing; with no listener set, both hooks do nothing.
 */
package com.velrito.qchat.common.widget.refurbish

import android.content.Context
import android.util.AttributeSet

/**
 * 描述： 两用布局包含list与refresh
 */
class RefurbishAndLoadLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : SwipeRefreshAndLoadLayout(context, attrs), IRefurbishAndLoad {

    private var iRefurbishAndLoadListener: IRefurbishAndLoadListener? = null

    fun setRefurbishAndLoadListener(iRefurbishAndLoadListener: IRefurbishAndLoadListener) {
        this.iRefurbishAndLoadListener = iRefurbishAndLoadListener
    }

    override fun onRefurbish() {
        iRefurbishAndLoadListener?.onRefurbish()
    }

    override fun onLoading() {
        iRefurbishAndLoadListener?.onLoading()
    }


}
