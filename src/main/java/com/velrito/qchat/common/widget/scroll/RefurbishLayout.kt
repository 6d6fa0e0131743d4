/*
 * An abstract pull-to-refresh list container built on ScrollLayout: it inflates a header, footer,
 * RecyclerView and empty-state image, and routes header pulls to onRefurbish and footer pulls to
 * onLoading, which subclasses override to fetch data. Callers must call initList first so the
 * adapter and maxListCount are set before results arrive. Result callbacks reset or append adapter
 * data, then check the sign of mSpinner: positive means the header is involved, negative the
 * footer. In that case they mark that view Finish and call animSpinner toward 0 before updating
 * status or visibility. startRefurbish opens the header in code, deferring to the next onLayout
 * while the header is unmeasured.
 */
package com.velrito.qchat.common.widget.scroll

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.widget.refurbish.IRefurbishAndLoad
import com.velrito.qchat.common.widget.refurbish.IRefurbishAndLoadListener
import kotlin.jvm.JvmOverloads

abstract class RefurbishLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ScrollLayout(context, attrs, defStyleAttr), IRefurbishAndLoad, IRefurbishAndLoadListener {

    private val headerView: HeaderView
    private val footerView: FooterView

    private val list: RecyclerView
    private val empty: ImageView

    /**
     * Page size given to initList and used to set footerView.isEnd; while it is still 0, the range
     * 1 until 0 is empty, so refurbishSuccess sets isEnd to false.
     */
    private var maxListCount: Int = 0

    /**
     * Set by startRefurbish when the header has no height yet, and consumed once by the next
     * onLayout.
     */
    private var isStartRefurbish = false

    init {
        View.inflate(context, R.layout.layout_list_and_refurbish, this)
        headerView = findViewById(R.id.header)
        footerView = findViewById(R.id.footer)

        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)

        headerView.setOnRefreshListener {
            this.onRefurbish()
        }
        footerView.setOnRefreshListener {
            this.onLoading()
        }
    }

    override fun onRefurbish() {}

    override fun onLoading() {}

    override fun initList(adapter: BaseAdapter<*, *>, layoutManager: RecyclerView.LayoutManager, maxListCount: Int) {
        this.maxListCount = maxListCount

        list.adapter = adapter
        list.layoutManager = layoutManager
        // Clearing the item animator makes reset and addAll changes appear without item
        // animations.
        list.itemAnimator = null
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Centres the empty image vertically at x 0 before the parent lays out the rest, e.g.
        // height 1000 and emptyHeight 200 give top 400 and bottom 600.
        val emptyWidth = empty.measuredWidth
        val emptyHeight = empty.measuredHeight
        val height = measuredHeight
        empty.layout(0, height / 2 - emptyHeight / 2, emptyWidth, height / 2 + emptyHeight / 2)

        super.onLayout(changed, l, t, r, b)

        // The flag is cleared before the retry, so an unmeasured header only re-arms it through
        // startRefurbish itself, once per layout pass.
        if (isStartRefurbish) {
            isStartRefurbish = false
            startRefurbish()
        }
    }

    override fun startRefurbish() {
        // Header not measured yet: retry after the next layout pass
        if (headerView.measuredHeight == 0) {
            isStartRefurbish = true
        } else {
            // Moves the spinner to the full header height and sets the header to Show only when
            // that animation ends.
            animSpinner(headerView.measuredHeight, 200, 300, object :
                    AnimatorListenerAdapter() {

                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    headerView.status = IScrollStatus.Show
                }
            })
        }
    }

    override fun <T> refurbishSuccess(adapter: BaseAdapter<T, *>, collection: Collection<T>) {
        adapter.reset(collection)
        // isEnd is true only for a partial page, e.g. with maxListCount 20: 7 items gives true,
        // while 20 items or 0 items give false.
        footerView.isEnd = collection.size in 1 until maxListCount

        // The list/empty visibility switch runs only here, after the header animation ends; the
        // else branch leaves visibility unchanged.
        if (mSpinner > 0) {
            headerView.status = IScrollStatus.Finish
            animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    headerView.status = IScrollStatus.None

                    if (collection.isEmpty()) {
                        list.visibility = View.GONE
                        empty.visibility = View.VISIBLE
                    } else {
                        empty.visibility = View.GONE
                        list.visibility = View.VISIBLE
                    }
                }
            })
        } else {
            headerView.status = IScrollStatus.None
        }
    }

    override fun <T> refurbishSuccess(adapter: BaseAdapter<T, *>, header: T, collection: Collection<T>) {
        // Puts the header item first, while isEnd and the empty check still use only collection,
        // so an empty collection shows the empty image even though the adapter holds the header.
        val list = ArrayList<T>()
        list.clear()
        list.add(header)
        list.addAll(collection)
        adapter.reset(list)
        footerView.isEnd = collection.size in 1 until maxListCount

        if (mSpinner > 0) {
            headerView.status = IScrollStatus.Finish
            animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    headerView.status = IScrollStatus.None

                    if (collection.isEmpty()) {
                        // Qualified because the local list variable shadows the RecyclerView
                        // field.
                        this@RefurbishLayout.list.visibility = View.GONE
                        empty.visibility = View.VISIBLE
                    } else {
                        empty.visibility = View.GONE
                        this@RefurbishLayout.list.visibility = View.VISIBLE
                    }
                }
            })
        } else {
            headerView.status = IScrollStatus.None
        }
    }

    override fun refurbishError() {
        if (mSpinner > 0) {
            headerView.status = IScrollStatus.Finish
            animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    headerView.status = IScrollStatus.None
                }
            })
        } else {
            headerView.status = IScrollStatus.None
        }
    }

    /**
     * Appends the page to the adapter; the footer state changes only if the spinner offset is
     * negative.
     */
    override fun <T> loadSuccess(adapter: BaseAdapter<T, *>, collection: Collection<T>) {
        adapter.addAll(collection)

        if (mSpinner < 0) {
            footerView.status = IScrollStatus.Finish
            animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                    // Uses a different test from refurbishSuccess, e.g. with maxListCount 20: 18
                    // items gives 19 < 20, true; 19 items gives 20 < 20, false.
                    footerView.isEnd = collection.size + 1 < maxListCount
                }
            })
        } else {
            footerView.status = IScrollStatus.None
        }
    }

    /**
     * Mirrors refurbishError for the footer, but its animation listener does not change footer
     * status.
     */
    override fun loadError() {
        if (mSpinner < 0) {
            footerView.status = IScrollStatus.Finish
            animSpinner(0, 200, 300, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?, isReverse: Boolean) {
                }
            })
        } else {
            footerView.status = IScrollStatus.None
        }
    }
}
