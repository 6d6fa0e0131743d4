/*
 * Lists wallet security settings: the pay-password entry and Alipay bind or unbind. The password
 * row's subtitle is set from walletManager.wallet.isSetPassword when the screen opens. It is set
 * again whenever an event with action event_wallet_changed arrives on the main thread. The
 * activity registers with the default EventBus at the end of onCreate and unregisters in
 * onDestroy. So it hears such events for its whole lifetime, including while screens it started
 * are in front.
 */
package com.velrito.qchat.wallet.activity

import android.content.Intent
import android.os.Bundle
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.walletManager
import kotlinx.android.synthetic.main.activity_wallet_payment_security.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PaymentSecurityActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wallet_payment_security)

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })
        // When a password is set the row shows a subtitle; when none is set the subtitle is
        // cleared to an empty string.
        if (walletManager.wallet.isSetPassword) {
            findViewById<TextItemView>(R.id.wallet_set_password).setSubTitle("修改")
        } else {
            findViewById<TextItemView>(R.id.wallet_set_password).setSubTitle("")
        }
        wallet_set_password.setOnClickListener {
            startActivity(Intent(this, SettingPayPasswordActivity::class.java))
        }
        wallet_alipay_bind.setOnClickListener {
            // This is read at click time, so a binding made elsewhere is seen on the next tap, and
            // a missing current account counts as unbound.
            val alipay = accountManager.currentAccount?.alipay
            //已绑定
            if (alipay != null) {
                startActivity(Intent(this, CancelBindAlipayActivity::class.java))
            } else {
                //未绑定
                startActivity(Intent(this, BindAlipayActivity::class.java))
            }
        }
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_wallet_changed" -> {
                if (walletManager.wallet.isSetPassword) {
                    findViewById<TextItemView>(R.id.wallet_set_password).setSubTitle("修改")
                } else {
                    findViewById<TextItemView>(R.id.wallet_set_password).setSubTitle("")
                }
            }
        }
    }
}
