/*
 * Lets the user type a recharge amount, keeps the confirm button's status in step with that
 * amount, and opens a checkout dialog for it. A text watcher saves the field's text before each
 * edit and parses it after the edit. If parsing gives a negative value, the saved text is
 * restored. The button starts at status 2 and moves to status 0 only for amounts above zero and at
 * most MAX_MONEY.
 */
package com.velrito.qchat.wallet.activity

import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.view.View
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.tryToFloat
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.ui.activity.WebActivity
import com.velrito.qchat.wallet.dialog.ChargeCheckoutCounter
import com.velrito.qchat.wallet.model.CheckoutCounterModel

class WalletBalanceRechargeActivity : BaseActivity() {
    /**
     * This is the upper limit for enabling the button, in the same units as the typed amount;
     * 10000 itself is allowed.
     */
    private val MAX_MONEY = 10000
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_balance_rechrage)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
                TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })
        findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).addTextChangedListener(object :
                SimpleTextWatcher() {

            // Holds the text from before the latest edit, with any trailing dot dropped. It is
            // null when the field was empty.
            var money: String? = null

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                if (s.isNullOrEmpty()) {
                    money = null
                    return
                }
                money = if (s[s.length - 1] == '.') {//判断输入的最后一个字符是否是.
                    s.subSequence(0, s.length - 1).toString()
                } else {
                    s.toString()
                }
            }

            override fun afterTextChanged(s: Editable?) {
                if (s.isNullOrEmpty()) {
                    findViewById<LargeButton>(R.id.btn).setStatus(2)
                    return
                }
                var v = -1f
                // A trailing dot is cut before parsing, so a half-typed value like "12." is
                // checked as 12.
                var text = if (s[s.length - 1] == '.') {//判断输入的最后一个字符是否是.
                    s.subSequence(0, s.length - 1).toString()
                } else {
                    s.toString()
                }
                if (text.isNullOrEmpty().not()) {
                    v = text.tryToFloat()
                    // The watcher is removed while setText runs, so the change does not call
                    // afterTextChanged again recursively.
                    findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).removeTextChangedListener(this)
                    if (v < 0) {
                        findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).setText(money)
                    }
                    findViewById<AppCompatEditText>(R.id.edit_balance_rechrage).addTextChangedListener(this)
                }
                // For example, "0" gives v = 0 and status 2, "12.5" gives status 0, and "10001"
                // exceeds MAX_MONEY and gives status 2.
                if (s.toString().isNullOrEmpty().not() && v > 0 && v <= MAX_MONEY) {
                    findViewById<LargeButton>(R.id.btn).setStatus(0)
                } else {
                    findViewById<LargeButton>(R.id.btn).setStatus(2)
                }
            }
        })
        findViewById<LargeButton>(R.id.btn).setStatus(2)
        findViewById<LargeButton>(R.id.btn).setOnClickListener {
            val editText = findViewById<AppCompatEditText>(R.id.edit_balance_rechrage)
            // Text that does not parse falls back to 0.01, so it passes the minimum check below.
            val value = editText.text.toString().toFloatOrNull() ?: 0.01f
            if (value < 0.01f) {
                QChatToast.getInstance().show("最少充值0.01元")
                return@setOnClickListener
            }
            // The amount is passed as hundredths, rounded: 12.5 becomes 1250, 2.1 becomes 210.
            ChargeCheckoutCounter.newInstance(CheckoutCounterModel("收银台", "存入金额(元)", Math.round(value * 100), arrayListOf(999))).show(supportFragmentManager, ChargeCheckoutCounter::class.java.name)
        }
        findViewById<TextView>(R.id.agreement).setOnClickListener {
            WebActivity.jump(this@WalletBalanceRechargeActivity, "https://www.app-host.example/agreement/wallet-agreement")
        }
    }
}
