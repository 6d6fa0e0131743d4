/*
 * Shows the wallet's payment records as a list with pull-to-refresh and load-more at the bottom.
 * onCreate wires the title bar, RecyclerView and refresh layout, then starts the first refresh
 * itself. Refresh calls getPayRecords with 0 and true and replaces the adapter contents. Load-more
 * passes the last record's createdTime with false and appends, and both ask for 10.
 */
package com.velrito.qchat.wallet.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.wallet.adapter.PayHistoryAdapter
import kotlinx.android.synthetic.main.activity_wallet_pay_history.*

class PayHistoryActivity : BaseActivity() {
    private lateinit var adapter: PayHistoryAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wallet_pay_history)

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })
        adapter = PayHistoryAdapter()
        list.layoutManager = LinearLayoutManager(this)
        list.itemAnimator = null
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The checks run once, when a drag or fling ends, not on every scroll frame.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) return
                // Load more only when the list has reached its bottom and is long enough to scroll
                if (list.canScrollVertically(1)) return
                // A list too short to scroll cannot move up either, so it returns here and never
                // triggers load-more.
                if (!list.canScrollVertically(-1)) return
                onLoading()
            }
        })
        refresh_layout.setOnRefreshListener {
            onRefurbish()
        }
        // The spinner is set by hand because this first refresh is called directly rather than by
        // a pull.
        refresh_layout.isRefreshing = true
        onRefurbish()
    }

    private fun onRefurbish() {
        walletManager.getPayRecords(0, true, 10) { isSuccess, payRecords ->
            refresh_layout.isRefreshing = false
            if (isSuccess && payRecords != null) {
                adapter.reset(payRecords)
            } else {
                QChatToast.getInstance().show("刷新失败")
            }
            // This also runs after a failure, so old items stay and the empty view shows only when
            // the adapter holds nothing.
            if (adapter.items.isEmpty()) {
                empty_layout.visibility = View.VISIBLE
            } else {
                empty_layout.visibility = View.GONE
            }
        }
    }

    private fun onLoading() {
        // With an empty list the cursor falls back to 0L, the same value a refresh sends.
        val createdTime = if (adapter.itemCount > 0) {
            adapter.getItem(adapter.itemCount - 1).createdTime
        } else {
            0L
        }
        walletManager.getPayRecords(createdTime, false, 10) { isSuccess, payRecords ->
            if (isSuccess && payRecords != null) {
                adapter.addAll(payRecords)
            } else {
                QChatToast.getInstance().show("没有更多了")
            }
        }
    }
}
