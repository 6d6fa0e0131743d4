/*
 * Runs the wallet pay-password screen as a chain of steps on one button and one input. When the
 * wallet has no password yet, an SMS code is sent and checked first; otherwise the current
 * password is verified first. Either path leads to entering six digits twice and calling
 * walletManager.setupPassword, with oldPassword deciding create or update. Each step re-assigns
 * btn's click listener and the text watchers, so which method ran last sets what the next click
 * does. RxJava work is collected in compositeDisposable and disposed when the activity is
 * destroyed.
 */
package com.velrito.qchat.wallet.activity

import android.animation.ObjectAnimator
import android.os.Bundle
import android.text.Editable
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.hidPhone
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.sendSms
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_wallet_setting_pay_password.*
import java.util.concurrent.TimeUnit

class SettingPayPasswordActivity : BaseActivity() {
    /**
     * Counts mismatched confirmations of the new password; reset each time the confirm step
     * starts.
     */
    private var passwordValidateCount = 0
    /**
     * Countdown length in seconds before a new SMS code may be requested.
     */
    private val wait = 60
    private var isCreatePassword = true
    /**
     * Stays null until validatePassword succeeds, so null selects the create path in
     * createOrUpdatePayPassword.
     */
    private var oldPassword: String? = null
    /**
     * First entry of the new password, compared against the confirmation.
     */
    private var password: String? = null
    private lateinit var currentAccount: AccountModel

    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_setting_pay_password)
        // Without a current account the activity finishes and returns before any view setup,
        // leaving currentAccount uninitialised.
        currentAccount = accountManager.currentAccount ?: run { finish(); return }
        isCreatePassword = !walletManager.wallet.isSetPassword
        if (isCreatePassword) {
            // The two layouts sit one screen width apart, and showPasswordLayout slides them left
            // to swap.
            verification_code_layout.translationX = 0F
            input_password_layout.translationX = DeviceUtils.width.toFloat()
            phone.text = currentAccount.phone.hidPhone()
            title_bar.setTitle("身份验证")

            // Milliseconds since the last code was sent; a failed send sets smsSendTime to 0,
            // which makes this large.
            val passed = System.currentTimeMillis() - walletManager.smsSendTime

            // Resume the remaining countdown if a code was sent recently
            if (passed > wait * 1000) {
                sendCode()
            } else {
                // Remaining whole seconds: for passed = 20000, (61000 - 20000) / 1000 - 1 = 40.
                startCountdown((((wait + 1) * 1000 - passed) / 1000) - 1)
            }
        } else {
            verification_code_layout.translationX = -DeviceUtils.width.toFloat()
            input_password_layout.translationX = 0F
            changeStatusToValidatePassword()
            title_bar.setTitle("设置支付密码")
        }

        send_sms.setOnClickListener {
            sendCode()
        }

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
    }

    override fun onDestroy() {
        // Disposing stops the countdown and pending SMS request so their callbacks do not touch
        // views after destroy.
        compositeDisposable.dispose()
        super.onDestroy()
    }

    private fun showPasswordLayout() {
        title_bar.setTitle("设置支付密码")
        ObjectAnimator    .ofFloat(verification_code_layout, "translationX", -DeviceUtils.width.toFloat())
                .setDuration(200)
                .start()
        ObjectAnimator.ofFloat(input_password_layout, "translationX", 0F)
                .setDuration(200)
                .start()
    }

    private fun sendCode() {
        // Status 2 disables the button until a code arrives and four digits are typed.
        btn.setStatus(2)
        send_sms.setStatus(1)
        val sms = walletManager.buildSmsCode()
        compositeDisposable.add(ApiHelper.INSTANCE
                .sendSms(currentAccount.phone, sms) { apiResult, errorMessage ->
                    if (apiResult == ApiResult.SUCCESSFUL) {
                        // Shows the generated code itself as a toast.
                        QChatToast.getInstance().show(sms)
                        startCountdown(wait.toLong())
                    } else {
                        // Resetting the send time makes the next onCreate send a fresh code
                        // instead of resuming a countdown.
                        walletManager.smsSendTime = 0
                        QChatToast.getInstance().show(errorMessage)
                        btn.setText(R.string.next_step)
                        send_sms.setStatus(0)
                        send_sms.text = "重发"
                    }
                })
    }

    private fun startCountdown(wait: Long) {
        send_sms.text = "${wait}s"
        send_sms.setStatus(2)
        btn.setText(R.string.next_step)
        btn.setStatus(2)

        // Each call adds the watcher again; it only ever enables btn.
        edit_code.addTextChangedListener(editCodeTextWatcher)

        btn.setOnClickListener {
            // Expiry is checked before the code, so an expired code reports expiry even if it
            // matches.
            if (walletManager.isAbateToSmsCodeVerification()) {
                if (walletManager.verificationSmsCode(edit_code.text.toString())) {
                    changeStatusToInputPassword()
                    pwdEditText.showKeyboard()
                    input_password_hint.text = "请输入任意6位数字"
                    showPasswordLayout()
                } else {
                    QChatToast.getInstance().show("验证码输入错误！")
                }
            } else {
                QChatToast.getInstance().show("验证码已过期！")
            }
        }

        // Emits 0 through wait, wait + 1 ticks one second apart starting immediately; with wait =
        // 60 the label runs 60s down to 1s, then the zero tick re-enables resend.
        val disposable1 = Observable
                .intervalRange(0, wait + 1, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val currentTimeSeconds = (wait - it).toInt()

                    if (currentTimeSeconds == 0) {
                        send_sms.text = "重发"
                        send_sms.setStatus(0)
                    } else {
                        send_sms.text = "获取验证码" + currentTimeSeconds + "s"
                    }
                }
        compositeDisposable.add(disposable1)
    }

    private val editCodeTextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable?) {
            // Only an exact length of 4 enables the button; shorter input does not disable it
            // again.
            if (s != null && s.length == 4) {
                btn.setStatus(0)
            }
        }
    }

    private fun changeStatusToInputPassword() {
        edit_code.removeTextChangedListener(editCodeTextWatcher)
        // Removing before adding keeps a single registration, since this step is re-entered after
        // mismatches and failed saves.
        pwdEditText.removeTextChangedListener(editPasswordTextWatcher)
        pwdEditText.addTextChangedListener(editPasswordTextWatcher)
        btn.setStatus(2)
        btn.setOnClickListener {
            changeStatusToReInputPassword()
        }
        // Clearing fires the watcher with length 0, which leaves the button disabled.
        pwdEditText.setText("")
        btn.setText(R.string.next_step)
    }

    private fun changeStatusToReInputPassword() {
        btn.setText(R.string.confirm)
        input_password_hint.text = "请再次输入刚才的6位数字"
        // The first entry is captured here before the field is cleared for confirmation.
        password = pwdEditText.text.toString()
        passwordValidateCount = 0
        pwdEditText.setText("")
        btn.setOnClickListener {
            if (pwdEditText.text.toString() == password) {
                createOrUpdatePayPassword()
            } else {
                passwordValidateCount++
                if (passwordValidateCount >= 2) {
                    changeStatusToInputPassword()
                    input_password_hint.text = "两次输入错误重新设置支付密码"
                    pwdEditText.setText("")
                } else {
                    pwdEditText.setText("")
                    input_password_hint.text = "输入的密码不匹配，请重新输入"
                }
            }
        }
    }

    private fun createOrUpdatePayPassword() {
        showProgress()
        // password was set by changeStatusToReInputPassword, the only route into this call.
        walletManager.setupPassword(oldPassword, password!!) { success: Boolean, errorMessage: String? ->
            dismissProgress()
            if (success) {
                // The toast is still shown after finish because it is not tied to this activity's
                // window.
                finish()
                if (oldPassword == null) {
                    QChatToast.getInstance().show("创建密码成功")
                } else {
                    QChatToast.getInstance().show("修改密码成功")
                }
            } else {
                if (oldPassword == null) {
                    QChatToast.getInstance().show("创建密码失败请重新输入")
                } else {
                    QChatToast.getInstance().show("修改密码失败请重新输入")
                }
                // On failure the whole new-password entry restarts, keeping oldPassword for the
                // retry.
                changeStatusToInputPassword()
            }
        }
    }

    private fun changeStatusToValidatePassword() {
        // The keyboard is shown after a 200 ms delay instead of straight away.
        pwdEditText.postDelayed({ pwdEditText.showKeyboard() }, 200)
        btn.setText(R.string.next_step)
        pwdEditText.addTextChangedListener(editPasswordTextWatcher)
        btn.setStatus(2)
        input_password_hint.text = "请输入原支付密码确认身份"
        btn.setOnClickListener { validatePassword() }
    }

    private fun validatePassword() {
        showProgress()
        walletManager.verifyPassword(pwdEditText.text.toString()
        ) { success, _ ->
            dismissProgress()
            if (success) {
                // Saving the verified password switches later messages and setupPassword to the
                // update case.
                oldPassword = pwdEditText.text.toString()
                changeStatusToInputPassword()
                input_password_hint.text = "请输入任意6位数字"
            } else {
                pwdEditText.setText("")
                QChatToast.getInstance().show("密码输入错误")
            }
        }
    }

    private val editPasswordTextWatcher = object : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable?) {
            // Enables the button at exactly six characters, used by the validate, entry and
            // confirm steps alike.
            if (s != null && s.length == 6) {
                btn.setStatus(0)
            }
        }
    }

}
