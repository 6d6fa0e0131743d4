/*
 * Shows a payment password prompt and passes the entered password to the rest of the app over
 * EventBus; it does not check the password itself. Pressing confirm posts the typed text as an
 * EVENT_ACTION_PASSWORD_CONFIRM event. The dialog then stays open until some subscriber posts
 * EVENT_ACTION_DISSMISS_PASSWROD_DIALOG back, which its own subscriber turns into dismiss(). It
 * registers with EventBus in onViewCreated and unregisters in onDestroyView, so it only receives
 * events while its view exists. If the wallet has no payment password yet, it opens the password
 * setup screen instead.
 */
package com.velrito.qchat.wallet.dialog

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.common.setOnKeyBoardVisibleChangedListener
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.widget.PwdEditText
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.wallet.activity.SettingPayPasswordActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PayPasswordDialog : BaseDialogFragment(), View.OnClickListener, TextWatcher {

    /**
     * Float.MIN_VALUE marks that the content's y position has not been recorded yet; the keyboard
     * listener records it once, on its first call.
     */
    var contentY = Float.MIN_VALUE

    companion object {
        fun newInstance(): PayPasswordDialog {
            return PayPasswordDialog()
        }

        const val EVENT_ACTION_DISSMISS_PASSWROD_DIALOG = "EVENT_ACTION_DISSMISS_PASSWROD_DIALOG"

    }

    override fun onClick(v: View?) {
        val viewId = v?.id
        when (viewId) {
            R.id.close -> {
                dismiss()
            }
            R.id.btn_confirm -> {
                val largeButton = view!!.findViewById<LargeButton>(R.id.btn_confirm)
                largeButton.repeatClickLock()
                // The password is not verified here: its text is the event's payload, and the
                // dialog stays open until a dismiss event comes back.
                EventBus.getDefault().post(
                        Event(
                                "EVENT_ACTION_PASSWORD_CONFIRM",
                                view!!.findViewById<PwdEditText>(R.id.pwdEditText).text.toString()
                        )
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheetWithKeyBoardDialog)
        // With no payment password set there is nothing to enter, so the setup screen is started
        // and this dialog is dismissed right away in onCreate.
        if (!walletManager.wallet.isSetPassword) {
            startActivity(Intent(context, SettingPayPasswordActivity::class.java))
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_pay_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        view.findViewById<ImageView>(R.id.close).setOnClickListener(this)
        view.findViewById<LargeButton>(R.id.btn_confirm).setOnClickListener(this)
        view.findViewById<PwdEditText>(R.id.pwdEditText).addTextChangedListener(this)

        activity?.setOnKeyBoardVisibleChangedListener { showing, marginBottom ->
            this@PayPasswordDialog.view?.findViewById<LinearLayout>(R.id.content) ?: return@setOnKeyBoardVisibleChangedListener
            val content = this@PayPasswordDialog.view!!.findViewById<LinearLayout>(R.id.content)
            val linearLayoutParams = content.layoutParams as ViewGroup.MarginLayoutParams
            if (contentY == Float.MIN_VALUE) {
                contentY = this@PayPasswordDialog.view!!.findViewById<LinearLayout>(R.id.content).y
            }
            // A showing value of 0 sets the content's bottom margin to the reported marginBottom;
            // any other value resets it to 0. Reassigning layoutParams is what makes the view lay
            // itself out again with the new margin.
            if (showing == 0) {
                linearLayoutParams.bottomMargin = marginBottom
                this@PayPasswordDialog.view!!.findViewById<LinearLayout>(R.id.content).layoutParams = linearLayoutParams
            } else {
                linearLayoutParams.bottomMargin = 0
                this@PayPasswordDialog.view!!.findViewById<LinearLayout>(R.id.content).layoutParams = linearLayoutParams
            }
        }
    }

    /**
     * Runs on the main thread because it calls dismiss(). Only the dismiss action is handled; any
     * other Event posted on the bus is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: Event) {
        when (e.action) {
            EVENT_ACTION_DISSMISS_PASSWROD_DIALOG -> {
                dismiss()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register call in onViewCreated, so a dialog whose view is gone no longer
        // receives events.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Skips showing when the manager already holds a fragment under the same tag, so repeated
     * calls with one tag never stack two password dialogs.
     */
    override fun show(manager: FragmentManager?, tag: String?) {
        if (manager?.findFragmentByTag(tag) == null) {
            super.show(manager, tag)
        }
    }

    override fun afterTextChanged(s: Editable?) {
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
