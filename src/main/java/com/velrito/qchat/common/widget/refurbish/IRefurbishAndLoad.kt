/*
 * Contract for a list that has pull-to-refresh and load-more. Call initList first, then
 * startRefurbish, and report each outcome through the success or error methods, passing the
 * adapter to be filled.
 */
package com.velrito.qchat.common.widget.refurbish

import android.support.v7.widget.RecyclerView
import com.velrito.qchat.common.base.BaseAdapter

/**
 * 描述：下拉刷新与上拉加载更多
 */
interface IRefurbishAndLoad {

    /**
     * 初始化list
     */
    fun initList(adapter: BaseAdapter<*, *>, layoutManager: RecyclerView.LayoutManager, maxListCount: Int)

    /**
     * 开始下载刷新
     */
    fun startRefurbish()

    fun <T> refurbishSuccess(adapter: BaseAdapter<T, *>, collection: Collection<T>)

    fun <T> refurbishSuccess(adapter: BaseAdapter<T, *>, header: T, collection: Collection<T>)

    fun refurbishError()

    fun <T> loadSuccess(adapter: BaseAdapter<T, *>, collection: Collection<T>)

    fun loadError()

}
