/*
 * Shows a four-digit PIN entry dialog whose behavior depends on a purpose code. The code is passed
 * through newInstance, kept in arguments, and restored from saved state after recreation. Once the
 * field holds exactly four characters, the text watcher checks the PIN against privacyManager and
 * then dismisses the dialog. For purpose 0, a failed check returns to MainActivity. For purpose 3,
 * a matching PIN asks the server to turn privacy off, and only on success closes the local PIN and
 * posts a "validate_pin_password_result" event carrying the purpose.
 */
package com.velrito.qchat.account.dialog

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.velrito.qchat.MainActivity
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.AccountManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.setUserPrivacy
import kotlinx.android.synthetic.main.dialog_pin_input_password.view.*
import org.greenrobot.eventbus.EventBus

class InputPinPasswordDialog : BaseDialogFragment() {


    /**
     * Stays 0 until initData reads a stored value; a value other than 0 or 3 makes the fourth
     * character do nothing.
     */
    private var pinPasswordPurpose = PIN_PASSWORD_PURPOSE_TO_PRIVACY_PROTECTION

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData(savedInstanceState)
    }

    override fun setDialogStyle() {
        backgroundColor = R.color.yellow
        setStyle(
                STYLE_NO_TITLE,
                R.style.InputPinPasswordDialogStyle
        )
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Saved state is checked before arguments, so after recreation the value written by
        // onSaveInstanceState wins; with neither present, the default stays.
        if (savedInstanceState != null) {
            pinPasswordPurpose =
                    savedInstanceState.getInt(KEY_PIN_PASSWORD_PURPOSE, pinPasswordPurpose)
        } else if (arguments != null) {
            pinPasswordPurpose = arguments!!.getInt(KEY_PIN_PASSWORD_PURPOSE, pinPasswordPurpose)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_PIN_PASSWORD_PURPOSE, pinPasswordPurpose)
        super.onSaveInstanceState(outState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_pin_input_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The keyboard is shown 200 ms later through a posted runnable, not directly inside
        // onViewCreated.
        view.pwdEditText.postDelayed({ view.pwdEditText.showKeyboard() }, 200L)
        view.pwdEditText.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only an exact length of 4 acts: typing the fourth digit triggers the check,
                // while a paste that jumps the length from 3 to 5 triggers nothing.
                if (s.length == 4) {
                    when (pinPasswordPurpose) {
                        PIN_PASSWORD_PURPOSE_TO_PRIVACY_PROTECTION -> {
                            // A wrong PIN brings an existing MainActivity to the top and clears
                            // activities above it under CLEAR_TOP plus SINGLE_TOP; a correct PIN
                            // just closes the dialog.
                            if (!privacyManager.verify(s.toString())) {
                                val intent = Intent(context, MainActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                startActivity(intent)
                            }
                            view.pwdEditText.hideKeyboard()
                            dismiss()
                        }
                        PIN_PASSWORD_PURPOSE_TO_VALIDATE_PRIVACY_PROTECTION -> {
                            // Compares with the stored pinCode directly instead of calling verify;
                            // a mismatch only shows an error toast, and the dialog is still
                            // dismissed.
                            if (TextUtils.equals(privacyManager.pinCode, s.toString())) {
                                // Resolves to the private member below, not to the ApiHelper
                                // extension of the same name.
                                setUserPrivacy(s.toString())
                            } else {
                                QChatToast.getInstance().show("密码验证错误！")
                            }
                            view.pwdEditText.hideKeyboard()
                            dismiss()
                        }
                        else -> {
                        }
                    }
                }
            }
        })
    }

    /**
     * 关闭私密模式
     */
    private fun setUserPrivacy(pinCode: String) {
        val account = AccountManager.INSTANCE.currentAccount
        val baseActivity = activity as? BaseActivity
        val phone = account?.phone
        // Both a phone on the current account and a hosting BaseActivity for the progress
        // indicator are required; if either is missing, a failure toast is shown and no request is
        // sent.
        if (phone != null && baseActivity != null) {
            baseActivity.showProgress("")
            // Sends false as the privacy flag, and the callback hides the progress indicator
            // whatever the result.
            ApiHelper.INSTANCE.setUserPrivacy(phone, false) { apiResult: ApiResult, message: String? ->
                baseActivity.dismissProgress()
                if (apiResult == ApiResult.SUCCESSFUL) {
                    // The local PIN is closed only after the server confirms, so a failed request
                    // leaves privacyManager unchanged; on this path the posted purpose is always
                    // 3.
                    privacyManager.closePIN(pinCode)
                    EventBus.getDefault().post(
                            Event(
                                    "validate_pin_password_result",
                                    pinPasswordPurpose
                            )
                    )
                } else if (message != null) {
                    // A failure with a null message shows nothing.
                    val toast = Toast.makeText(baseActivity, message, Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        } else {
            QChatToast.getInstance().show("关闭私密模式失败")
        }
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    companion object {
        /**
         * 打开"私密模式"
         */
        const val PIN_PASSWORD_PURPOSE_TO_PRIVACY_PROTECTION = 0
        /**
         * 验证"私密模式"
         */
        const val PIN_PASSWORD_PURPOSE_TO_VALIDATE_PRIVACY_PROTECTION = 3

        /**
         * Used as the key for both the arguments bundle and the saved instance state.
         */
        private const val KEY_PIN_PASSWORD_PURPOSE = "pin_password_purpose"

        /**
         * Puts the purpose in arguments so initData can read it on first creation.
         */
        fun newInstance(pinPasswordPurpose: Int): InputPinPasswordDialog {
            val dlg = InputPinPasswordDialog()

            val bundle = Bundle()
            bundle.putInt(KEY_PIN_PASSWORD_PURPOSE, pinPasswordPurpose)
            dlg.arguments = bundle

            return dlg
        }
    }
}
