/*
 * Shows the wallet home screen with the total balance and links to red packets, the balance page,
 * friend recharge and a more-options dialog. The balance is first drawn from the cached
 * walletManager.wallet, then refreshed through updateWallet at creation and on pull-to-refresh.
 * The balance text changes only through the event_wallet_changed subscription, not in the
 * updateWallet callback.
 */
package com.velrito.qchat.wallet.activity

import android.content.Intent
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.AppCompatImageView
import android.widget.FrameLayout
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.manager.wallet.pointYuan
import com.velrito.qchat.wallet.dialog.WalletMoreDialog
import com.velrito.qchat.wallet.redpacket.RedPacketToWhoActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletMainActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_main)
        initListener()
        // Keeps the spinner hidden for the first load; only a user pull shows it.
        findViewById<SwipeRefreshLayout>(R.id.swipe_ly).isRefreshing = false
        findViewById<TextView>(R.id.wallet_balance).text = walletManager.wallet.totalAmount.pointYuan
        loadData()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initListener() {
        findViewById<AppCompatImageView>(R.id.btn_left).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.btn_right).setOnClickListener {
            // onlyShow receives the tag "walletMoreDialog" along with the dialog instance.
            WalletMoreDialog().apply {
                init(this@WalletMainActivity)
            }.onlyShow(this, "walletMoreDialog")
        }
        findViewById<FrameLayout>(R.id.red_envelopes).setOnClickListener {
            startActivity(Intent(this, RedPacketToWhoActivity::class.java))
        }
        findViewById<TextView>(R.id.launch_wallet_balance).setOnClickListener {
            startActivity(Intent(this, WalletBalanceActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.new_year).setOnClickListener {
        }
        findViewById<FrameLayout>(R.id.renew).setOnClickListener {
            startActivity(Intent(this, FriendRechargeActivity::class.java))
        }
        findViewById<FrameLayout>(R.id.birthday_wishes).setOnClickListener {
        }
        findViewById<SwipeRefreshLayout>(R.id.swipe_ly).setOnRefreshListener {
            loadData()
        }
    }

    private fun loadData() {
        // The callback clears the spinner whether or not the update succeeded, and shows msg only
        // on failure. The new balance arrives through the event handler below.
        walletManager.updateWallet { update, msg ->
            findViewById<SwipeRefreshLayout>(R.id.swipe_ly).isRefreshing = false
            if (!update) {
                QChatToast.getInstance().show(msg)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_wallet_changed" -> {
                findViewById<TextView>(R.id.wallet_balance).text = walletManager.wallet.totalAmount.pointYuan
            }
        }
    }
}
