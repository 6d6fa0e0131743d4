package com.velrito.qchat.common.widget.refurbish

/**
 * 描述：下拉刷新与上拉加载更多
 */
interface IRefurbishAndLoadListener {

    /**
     * 刷新
     */
    fun onRefurbish()

    /**
     * 加载更多
     */
    fun onLoading()

}
