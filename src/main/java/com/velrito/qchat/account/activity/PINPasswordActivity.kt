/*
 * Runs a two-stage PIN setup on one layout. First the user types a four-digit PIN and an email,
 * then re-types the PIN to confirm it. After that, both are sent to the server, privacy is
 * switched on for the current account's phone, and the PIN is stored through privacyManager. Each
 * stage swaps the subtitle, the button text, the email visibility and the button's click listener.
 * Values carried between stages live in pinPassword, emailString and errorCount.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.TitleDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.isEmail
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.AccountManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.emailPinCode
import com.velrito.qchat.network.http.setUserPrivacy
import kotlinx.android.synthetic.main.account_pin_password_activity.*
import org.greenrobot.eventbus.EventBus

class PINPasswordActivity : BaseActivity() {

    /**
     * One watcher is shared by the PIN and email fields. It sets button status 0 only when the PIN
     * has exactly four characters and the email is non-empty and passes isEmail; otherwise it sets
     * status 2. It stays attached in the confirm stage, where the hidden email still holds its
     * text.
     */
    private val validateDataWhenStatusReInputPasswordSimpleTextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable?) {
            val text = pwdEditText.text
            if (text!!.length == 4 && edit_email.text.isNotEmpty() && edit_email.text.toString().isEmail()) {
                button.setStatus(0)
            } else {
                button.setStatus(2)
            }
        }
    }

    /**
     * Set from the first-stage entry in jumpCreatePin; later compared with the re-entry and
     * submitted.
     */
    private var pinPassword: String? = null
    /**
     * Counts confirm-stage mistakes. The first mistake only shows a hint, and the second sends the
     * user back to the first stage.
     */
    private var errorCount: Int = 0
    private var emailString: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_pin_password_activity)
        initStatusInputPINPassword()
        titleView.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })

        pwdEditText.setOnClickListener { pwdEditText.showKeyboard() }
        pwdEditText.addTextChangedListener(validateDataWhenStatusReInputPasswordSimpleTextWatcher)
        edit_email.addTextChangedListener(validateDataWhenStatusReInputPasswordSimpleTextWatcher)

        // Clears the PIN field and installs the first-stage click handling.
        initOneStep()
        pwdEditText.postDelayed({
            pwdEditText.showKeyboard()
        }, 200)
    }


    /**
     * 初始化第一步
     */
    private fun initOneStep() {
        subtitle.setText(R.string.input_pin_password)

        button.setText(R.string.next_step)
        // Clearing the text fires the watcher, which drops the button back to status 2.
        pwdEditText.setText("")
        email_layout.visibility = View.VISIBLE
        initStatusInputPINPassword()
    }


    /**
     * 输入pin密码阶段逻辑
     */
    private fun initStatusInputPINPassword() {
        button.setStatus(2)
        // The first-stage click checks only the email. Once it passes, the email is saved and the
        // PIN is captured inside jumpCreatePin.
        button.setOnClickListener {
            when {
                edit_email.text.isEmpty() -> {
                    QChatToast.getInstance().show("请输入邮箱")
                    return@setOnClickListener
                }
                !edit_email.text.toString().isEmail() -> {
                    QChatToast.getInstance().show("邮箱格式错误，请认真检查")
                    return@setOnClickListener
                }
                else -> {
                    emailString = edit_email.text.toString()
                    jumpCreatePin()
                }
            }
        }

    }

    /**
     * 提交PIN密码与邮箱
     */
    private fun initPinValidateStep() {
        showProgress()
        // Both values are set by then, since this is reached only from the confirm stage. On
        // success the progress stays up until setUserPrivacy's callback dismisses it.
        ApiHelper.INSTANCE.emailPinCode(pinPassword!!, emailString!!) { result, s ->
            if (result == ApiResult.SUCCESSFUL) {
                setUserPrivacy()
            } else {
                dismissProgress()
                QChatToast.getInstance().show(s)
            }
        }

    }

    private fun setUserPrivacy() {
        // Without a current account phone, the server has already accepted the PIN and email, but
        // nothing is stored locally.
        val phone = AccountManager.INSTANCE.currentAccount?.phone
        if (phone != null) {
            ApiHelper.INSTANCE.setUserPrivacy(phone, true) { result: ApiResult, s: String? ->
                dismissProgress()
                if (result == ApiResult.SUCCESSFUL) {
                    // The PIN is kept locally only after both requests have succeeded.
                    createPin(pinPassword!!)
                } else if (s != null) {
                    Toast.makeText(this@PINPasswordActivity, s, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            dismissProgress()
            Toast.makeText(this, "设置隐私模式失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 进入再次输入PIN密码确认阶段
     */
    private fun jumpCreatePin() {
        pinPassword = pwdEditText.text.toString()
        errorCount = 0
        subtitle.setText(R.string.input_validate_pin_password)
        button.setText(R.string.confirm)
        pwdEditText.setText("")
        pwdEditText.showKeyboard()
        // INVISIBLE keeps the email text, so the watcher can still enable the button once four
        // digits are re-entered.
        email_layout.visibility = View.INVISIBLE

        button.setOnClickListener {
            val s = pwdEditText.text.toString()
            when {
                // For example, entering "12" shows a hint and sets errorCount to 1; a second short
                // entry restarts from the first stage.
                TextUtils.isEmpty(s) || s.length != 4 -> when {
                    errorCount < 1 -> {
                        QChatToast.getInstance().show(R.string.error_for_input_pin_password)
                        errorCount += 1
                    }
                    else -> reInputPinPassword()
                }
                // For example, a first PIN of "1234" confirmed as "1243" clears the field and
                // hints once; a second mismatch restarts.
                pinPassword.isNullOrEmpty() || !TextUtils.equals(pinPassword, pwdEditText.text.toString()) -> when {
                    errorCount < 1 -> {
                        pwdEditText.setText("")
                        QChatToast.getInstance().show(R.string.error_for_input_validate_pin_password)
                        errorCount += 1
                    }
                    else -> reInputPinPassword()
                }
                else -> initPinValidateStep()
            }

        }

    }

    /**
     * pinPassword is not cleared here; the next jumpCreatePin overwrites it.
     */
    private fun reInputPinPassword() {
        initOneStep()
        QChatToast.getInstance().show(R.string.re_input_pin_password)
        errorCount = 0
    }

    private fun createPin(password: String) {
        val dialog = TitleDialog()
        dialog.init(object : TitleDialog.OnListener {
            override fun click() {
                finish()
            }
        }, R.string.set_pin_success_title, R.string.set_pin_success_content, this)
        dialog.show(supportFragmentManager, "")
        // The event is posted before the PIN is stored. The activity finishes only when the dialog
        // is clicked.
        EventBus.getDefault().post(Event("create_pin_password_result"))
        privacyManager.setupPIN(password)
    }
}
