/*
 * Payment history screen. After checking for a logged-in account, it attaches a PayHistoryAdapter
 * to the refresh layout with a limit of 30. It then registers itself for refresh and load-more
 * events and starts an initial refresh.
 */
package com.velrito.qchat.pay.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.refurbish.IRefurbishAndLoadListener
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.pay.adapter.PayHistoryAdapter
import kotlinx.android.synthetic.main.pay_history_list_activity.*

class PayHistoryListActivity : BaseActivity(), IRefurbishAndLoadListener {

    companion object {

        /**
         * The count passed to initList together with the adapter.
         */
        const val LIST_MAX_COUNT = 30
    }

    private var account: AccountModel? = accountManager.currentAccount
    private val adapter = PayHistoryAdapter()

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.pay_history_list_activity)

        // Returns before any list setup when no account is logged in, so the refresh listener is
        // never registered.
        if (account == null) {

            QChatToast.getInstance().show("未发现登录账号")
            this.finish()
            return
        }

        this.title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                this@PayHistoryListActivity.finish()
            }
        })
        this.refresh_layout.initList(adapter, LinearLayoutManager(this), LIST_MAX_COUNT)
        this.refresh_layout.setRefurbishAndLoadListener(this)

        this.refresh_layout.startRefurbish()
    }

    override fun onRefurbish() {
    }

    override fun onLoading() {
        // Load-more reads createdTime from the last item, so the guard keeps it from indexing an
        // empty list.
        if (adapter.itemCount > 0) {

            adapter.getItem(adapter.itemCount - 1).createdTime
        }
    }
}
