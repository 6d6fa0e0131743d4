/*
 * Inflates a refresh container holding a RecyclerView and an empty view, then turns pulls, taps on
 * the empty view and scrolling to the bottom into calls to the onRefurbish and onLoading hooks,
 * which here do nothing. Results come back through refurbishSuccess and loadSuccess, which refill
 * the adapter, stop the spinner and re-arm load-more from the page size. initList must run before
 * results arrive, because it attaches the adapter and sets the page size.
 */
package com.velrito.qchat.common.widget.refurbish

import android.content.Context
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter

/**
 * 描述：下拉刷新与上拉加载更多
 */
open class SwipeRefreshAndLoadLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs), IRefurbishAndLoad, IRefurbishAndLoadListener {


    init {
        View.inflate(context, R.layout.layout_swipe_refresh, this)
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener {
            onRefurbish()
        }
        findViewById<RecyclerView>(R.id.list).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Load-more fires only once scrolling has stopped, the list cannot go further down
                // and the last page looked full. The flag is cleared first, so repeated idle
                // events make no more requests until a result re-arms it.
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && !findViewById<RecyclerView>(R.id.list).canScrollVertically(1)
                        && isLoad) {
                    isLoad = false
                    onLoading()
                }
            }

        })
        // Tapping the empty view starts a new refresh with the spinner shown.
        findViewById<LinearLayout>(R.id.empty_layout).setOnClickListener {
            startRefurbish()
        }
    }

    /**
     * 每页最大数量
     */
    private var maxListCount = 30
    /**
     * 是否上拉加载
     */
    private var isLoad = false

    override fun initList(adapter: BaseAdapter<*, *>, layoutManager: RecyclerView.LayoutManager, maxListCount: Int) {
        this.maxListCount = maxListCount
        findViewById<RecyclerView>(R.id.list).adapter = adapter
        findViewById<RecyclerView>(R.id.list).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.list).itemAnimator = null
    }

    override fun onRefurbish() {

    }

    override fun onLoading() {

    }

    override fun startRefurbish() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = true
        onRefurbish()
    }

    override fun <T> refurbishSuccess(adapter: BaseAdapter<T, *>, collection: Collection<T>) {
        adapter.reset(collection)
        // A page counts as full at maxListCount - 1 items: with 30, a page of 29 or more keeps
        // load-more on and 28 or fewer ends it.
        isLoad = collection.size >= maxListCount - 1
        if (collection.isEmpty()) {
            findViewById<LinearLayout>(R.id.empty_layout).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.empty_layout).visibility = View.GONE
        }
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    override fun <T> refurbishSuccess(adapter: BaseAdapter<T, *>, header: T, collection: Collection<T>) {
        // The header goes first, so the list is never empty and the empty view is always hidden,
        // even with no items.
        val list: ArrayList<T> = ArrayList()
        list.clear()
        list.add(header)
        list.addAll(collection)
        adapter.reset(list)
        isLoad = collection.size >= maxListCount - 1
        findViewById<LinearLayout>(R.id.empty_layout).visibility = View.GONE
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * A failed refresh only stops the spinner; the list and the load-more flag stay as they were.
     */
    override fun refurbishError() {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    override fun <T> loadSuccess(adapter: BaseAdapter<T, *>, collection: Collection<T>) {
        adapter.addAll(collection)
        isLoad = collection.size >= maxListCount - 1
    }

    /**
     * Re-arming after a failure lets the next scroll to the bottom try again.
     */
    override fun loadError() {
        isLoad = true
    }


}
