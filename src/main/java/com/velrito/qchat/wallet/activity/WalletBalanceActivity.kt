/*
 * Shows the wallet's current total, formatted by getYuan, and opens the recharge and withdrawal
 * screens. The balance is read from walletManager once in onCreate, and again whenever an Event
 * with action "event_wallet_changed" arrives on the main thread, so the screen stays current while
 * it is open. Registration with the default EventBus is tied to the activity's life: it is added
 * in onCreate and removed in onDestroy.
 */
package com.velrito.qchat.wallet.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.manager.wallet.yuan

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletBalanceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_balance)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
                TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })
        findViewById<LargeButton>(R.id.recharge).setOnClickListener {
            startActivity(Intent(this, WalletBalanceRechargeActivity::class.java))
        }
        findViewById<LargeButton>(R.id.cash_withdrawal).setOnClickListener {
            startActivity(Intent(this, WalletCashWithdrawalActivity::class.java))
        }
        findViewById<TextView>(R.id.wallet_balance).text = walletManager.wallet.totalAmount.yuan
        // Registering after the first read means a later change event overwrites it. This must be
        // paired with the unregister in onDestroy, or the bus keeps a reference to a destroyed
        // activity.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Any other action is ignored.
        when (event.action) {
            "event_wallet_changed" -> {
                findViewById<TextView>(R.id.wallet_balance).text = walletManager.wallet.totalAmount.yuan
            }
        }
    }
}
