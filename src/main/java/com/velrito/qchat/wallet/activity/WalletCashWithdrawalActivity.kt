/*
 * Lets the user withdraw wallet money to a bound alipay account. Typing an amount enables or
 * disables the submit button; pressing it shows a fee notice, and confirming that runs
 * cashWithDrawal. cashWithDrawal first sends the user to bind an alipay account, then to set a pay
 * password if either is missing, and otherwise opens PayPasswordDialog. The withdrawal request
 * itself is sent only when an EVENT_ACTION_PASSWORD_CONFIRM event arrives on the EventBus
 * subscription, which lives from the end of onCreate until onDestroy. Wallet and account change
 * events redraw the balance texts and the account row.
 */
package com.velrito.qchat.wallet.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.account.dialog.TitleDialog2
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.manager.wallet.yuan
import com.velrito.qchat.ui.activity.WebActivity
import com.velrito.qchat.wallet.dialog.PayPasswordDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WalletCashWithdrawalActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_cash_withdrawal)
        setWalletData()
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Empty or non-numeric input counts as 0, so it always fails the minimum check
                // below.
                val value = s?.toString()?.toFloatOrNull() ?: 0f
                //如果金额大于剩余总额or小于系统设置的最低提现金额
                if (!(value >= 0.1 && value <= walletManager.wallet.amount / 100f && value <= 10000)) {
                    findViewById<LargeButton>(R.id.btn).setStatus(2)//不能点击
                } else {
                    findViewById<LargeButton>(R.id.btn).setStatus(0)
                }
            }
        })
        // The watcher fires only on text changes, so the empty starting field must be disabled
        // here.
        findViewById<LargeButton>(R.id.btn).setStatus(2)

        initChangeAccount()

        // The dialog only shows the typed text; the amount actually sent is read again from the
        // field when the password event arrives.
        findViewById<LargeButton>(R.id.btn).setOnClickListener {
            //提现
            val value = findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).text.toString()
            NormalDialog().apply {
                backgroundColor = R.color.color_transparent_yellow
                okText = "确定"
                cancelText = "取消"
                titleText = "友情提示"
                contentText = "因需要支付提取金额1%的手续费，同时奇聊赠送金额余额" + walletManager.wallet.banedAmount.yuan + "元无法提取，本次提取金额为" + "${value}￥"
                okEvent = {
                    cashWithDrawal()
                }
                show(supportFragmentManager, "normalDialog")
            }
        }

        findViewById<TextView>(R.id.agreement).setOnClickListener {
            WebActivity.jump(this, "https://www.chat-app.example/agreement/wallet-agreement")
        }

        EventBus.getDefault().register(this)
    }

    /**
     * The checks run in order, so a user with neither an alipay account nor a pay password is sent
     * to bind the account first. The password dialog opens only when both exist.
     */
    private fun cashWithDrawal() {
        when {
            accountManager.currentAccount?.alipay == null -> TitleDialog2().let {
                val listener = object : TitleDialog2.OnListener {
                    override fun click() {
                        startActivity(
                            Intent(
                                this@WalletCashWithdrawalActivity,
                                BindAlipayActivity::class.java
                            )
                        )
                    }
                }
                val content = getString(R.string.wallet_cash_withdrawal_change_account_hint)
                it.init(listener, content, this)
                it.show(supportFragmentManager, "hintNoBindAlipayDialog")
            }
            !walletManager.wallet.isSetPassword -> {
                TitleDialog2().let {
                    val listener = object : TitleDialog2.OnListener {
                        override fun click() {
                            startActivity(
                                Intent(
                                    this@WalletCashWithdrawalActivity,
                                    SettingPayPasswordActivity::class.java
                                )
                            )
                        }
                    }
                    val content = getString(R.string.wallet_cash_withdrawal_no_create_pay_password)
                    it.init(listener, content, this)
                    it.show(supportFragmentManager, "hintNoCreatePayPasswordDialog")
                }
            }
            else -> {
                PayPasswordDialog.newInstance().show(supportFragmentManager, PayPasswordDialog::class.java.name)
            }
        }
    }

    /**
     * Both values pass through getYuan before being formatted into the string resources. This runs
     * at creation and again on event_wallet_changed, so it reads the current walletManager.wallet
     * each time.
     */
    private fun setWalletData() {
        findViewById<TextView>(R.id.wallet_balance).text =
            String.format(
                resources.getString(R.string.wallet_cash_withdrawal_balance),
                walletManager.wallet.totalAmount.yuan
            )
        findViewById<TextView>(R.id.wallet_banedAmount).text =
            String.format(
                resources.getString(R.string.wallet_cash_withdrawal_banedAmount),
                walletManager.wallet.banedAmount.yuan
            )
    }

    /**
     * Shows the bound account's nickname, or "无昵称" when it is null, when an alipay account exists;
     * otherwise shows the change_account row, which opens BindAlipayActivity. Rerunning it on
     * event_current_account_info_changed switches the layout after binding, without recreating the
     * activity.
     */
    private fun initChangeAccount() {
        val alipayAccount = accountManager.currentAccount?.alipay
        if (alipayAccount != null) {
            findViewById<TextItemView>(R.id.change_account).visibility = View.GONE
            findViewById<LinearLayout>(R.id.alipay_account_layout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.alipay_account).text =
                "支付宝（${alipayAccount.nickName ?: "无昵称"}）"
        } else {
            findViewById<TextItemView>(R.id.change_account).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.alipay_account_layout).visibility = View.GONE
            findViewById<TextItemView>(R.id.change_account).setOnClickListener {
                startActivity(Intent(this@WalletCashWithdrawalActivity, BindAlipayActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the register at the end of onCreate, so events stop reaching a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_current_account_info_changed" -> {
                initChangeAccount()
            }
            "event_wallet_changed" -> {
                setWalletData()
            }
            "EVENT_ACTION_PASSWORD_CONFIRM" -> {
                // A null obj1 ignores the event. Otherwise it is cast to String and passed to
                // withdraw as the password.
                event.obj1?.let {
                    showProgress()
                    val value = findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).text.toString().toFloatOrNull()
                        ?: 0f
                    // Converts yuan to the integer units withdraw takes by multiplying by 100 and
                    // rounding; for example, 12.5 becomes 1250 and 2.35 (2.3499999 as a Float) 235.
                    walletManager.withdraw(Math.round(value.times(100)), it as String, { success, error ->
                        dismissProgress()
                        // On success the screen closes and a toast confirms. On failure it stays
                        // open and shows the error text from walletManager.
                        if (success) {
                            finish()
                            QChatToast.getInstance().show("提现成功")
                        } else {
                            QChatToast.getInstance().show(error)
                        }
                    })
                }
            }
        }
    }
}
