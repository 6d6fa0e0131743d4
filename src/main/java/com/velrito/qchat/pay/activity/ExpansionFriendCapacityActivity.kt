/*
 * Shows a vertical list screen for expanding friend capacity. onCreate attaches the adapter to the
 * RecyclerView and schedules getPayList, and onDestroy releases any held subscription.
 */
package com.velrito.qchat.pay.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.pay.adapter.ExpansionFriendCapacityAdapter
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.pay_expansion_friend_capacity_activity.*

class ExpansionFriendCapacityActivity : BaseActivity() {

    private var disposable: Disposable? = null
    private lateinit var adapter: ExpansionFriendCapacityAdapter

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.pay_expansion_friend_capacity_activity)
        this.list.layoutManager = LinearLayoutManager(this)
        adapter = ExpansionFriendCapacityAdapter()
        this.list.adapter = adapter
        // Posting through the list runs the load on the main thread about 100 ms later, after
        // onCreate has returned.
        this.list.postDelayed({

            this.getPayList()

        }, 100)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes only a still-active subscription, then clears the field so it is not held past
        // destruction.
        disposable?.let {
            if (!it.isDisposed) {
                disposable!!.dispose()
                disposable = null
            }
        }
    }

    private fun getPayList() {
    }
}
