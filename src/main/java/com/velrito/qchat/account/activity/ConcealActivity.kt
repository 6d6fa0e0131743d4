/*
 * Privacy settings screen: it shows and changes phone-number search visibility, window lock,
 * privacy (PIN) mode, lock delay and clearing of chat history. The window-lock and privacy
 * switches never keep a user's tap by themselves. Their listeners start a setup activity or a
 * password dialog and then flip the switch back. The confirmed state is applied later, when an
 * EventBus event reaches onEventBus and calls setApplicationLock or setPrivacy. Every change the
 * code makes to a switch is made with its listener detached, so it does not start the flow again.
 * The two modes are kept mutually exclusive.
 */
package com.velrito.qchat.account.activity

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.InputApplicationLockPasswordDialog
import com.velrito.qchat.account.dialog.InputPinPasswordDialog
import com.velrito.qchat.account.dialog.SetLockTimeDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.updateSearchMe

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.alert

class ConcealActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_conceal_activity)
        // initData runs before initClick, so loading the saved state into the switches happens
        // before any listener is attached. Otherwise it would send a search update or open setup
        // screens.
        initData()
        initClick()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering stops the bus from delivering events to, and holding a reference to, a
        // destroyed activity.
        EventBus.getDefault().unregister(this)
    }

    private fun initClick() {
        findViewById<TitleBar>(R.id.titleView).setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        //允许手机号找到我
        findViewById<SwitchCompat>(R.id.allow_find_me_by_phone).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            // The switch has already moved when this runs. On success it stays as it is. On
            // failure it is flipped back, for example from on to off, and the server message is
            // shown.
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                this@ConcealActivity.showProgress("")
                accountManager.updateSearchMe(isChecked) { success, message ->
                    this@ConcealActivity.dismissProgress()
                    if (!success) {
                        // The listener is detached during the revert, so flipping the switch back
                        // does not send a second update request.
                        findViewById<SwitchCompat>(R.id.allow_find_me_by_phone).setOnCheckedChangeListener(null)
                        findViewById<SwitchCompat>(R.id.allow_find_me_by_phone).isChecked = !findViewById<SwitchCompat>(R.id.allow_find_me_by_phone).isChecked
                        findViewById<SwitchCompat>(R.id.allow_find_me_by_phone).setOnCheckedChangeListener(this)
                        QChatToast.getInstance().show(message)
                    }
                }
            }
        })

        //设置窗口锁定时间
        findViewById<TextView>(R.id.lock_time).setOnClickListener {
            showSetLockTimeDialog()
        }

        //设置窗口锁定
        findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(allowImLockCheckedChangeListener)

        //设置隐私模式
        findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(allowConcealModelCheckedChangeListener)

        //清空聊天数据
        findViewById<TextItemView>(R.id.clear_im_info).setOnClickListener {
            // Only the positive button clears history. The toast appears from the completion
            // callback, after sessionManager reports the clearing done.
            alert("是否清除聊天记录", "友情提醒") {
                positiveButton("确定") {
                    sessionManager.cleanAllSessionHistory {
                        Toast.makeText(this@ConcealActivity, "聊天数据已清除", Toast.LENGTH_SHORT).show()
                    }
                }
                negativeButton("取消") {

                }
            }.show()
        }
    }

    /**
     * Tapping on opens ApplicationLockActivity, unless privacy mode is on, in which case only the
     * conflict toast shows. Tapping off opens the password dialog created with 1. Either way the
     * switch is reverted. Example: tap on, then the switch returns to off, then
     * "create_application_password_result" arrives and setApplicationLock(true) turns it on.
     */
    private val allowImLockCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            // Detaching first is required because the revert below changes isChecked and would
            // otherwise call this listener again.
            findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(null)
            if (isChecked) {
                if (findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked) {
                    onConflict()
                } else {
                    startActivity(Intent(this@ConcealActivity, ApplicationLockActivity::class.java))
                }
            } else {
                InputApplicationLockPasswordDialog.newInstance(1).show(supportFragmentManager, "inputApplicationLockPasswordDialog")
            }
            //如果设置成功，下面两行代码无用
            findViewById<SwitchCompat>(R.id.allow_im_lock).isChecked = !isChecked
            // Here this is the listener object itself, so the same instance is attached again.
            findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(this)
        }
    }

    /**
     * Same pattern as the window-lock listener, using PINPasswordActivity for turning on and the
     * PIN dialog created with 3 for turning off.
     */
    private val allowConcealModelCheckedChangeListener = object : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(null)
            if (isChecked) {
                if (findViewById<SwitchCompat>(R.id.allow_im_lock).isChecked) {
                    onConflict()
                } else {
                    startActivity(Intent(this@ConcealActivity, PINPasswordActivity::class.java))
                }
            } else {
                InputPinPasswordDialog.newInstance(3).show(supportFragmentManager, "inputPinPasswordForConcealModel")
            }
            //如果设置成功，那么下面两行代码无用
            findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked = !isChecked
            findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(this)
        }
    }

    /**
     * Because the calling listener reverts the switch, the mode the user tried to enable stays
     * off.
     */
    private fun onConflict() {
        QChatToast.getInstance().show("不能同时开启允许窗口锁定和隐私模式")
    }

    /**
     * The lock delay is stored in milliseconds. Zero or below is shown as instant. Anything else
     * is shown in whole minutes using integer division, so 300000 shows "5min" and 90000 shows
     * "1min". With no current account, phone search shows as off.
     */
    private fun initData() {
        findViewById<SwitchCompat>(R.id.allow_im_lock).isChecked = privacyManager.isOpenUserLock()
        findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked = privacyManager.isOpenPIN()
        var time = privacyManager.delayTime
        if (time <= 0) {
            findViewById<TextView>(R.id.lock_time).text = "瞬间"
        } else {
            findViewById<TextView>(R.id.lock_time).text = "${time / 60 / 1000}min"
        }
        findViewById<SwitchCompat>(R.id.allow_find_me_by_phone).isChecked = accountManager.currentAccount?.searchMe ?: false
        if (findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked) {
            findViewById<ConstraintLayout>(R.id.hint_conceal_mode).visibility = View.VISIBLE
        } else {
            findViewById<ConstraintLayout>(R.id.hint_conceal_mode).visibility = View.GONE
        }
    }

    /**
     * Applies a confirmed window-lock result. Privacy mode is always switched off and its hint
     * hidden, because the two modes cannot both be on. Each switch is set with its listener
     * detached and then reattached.
     */
    private fun setApplicationLock(isSetApplicationLock: Boolean) {
        findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.allow_im_lock).isChecked = isSetApplicationLock
        findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(allowImLockCheckedChangeListener)
        findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked = false
        findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(allowConcealModelCheckedChangeListener)
        findViewById<ConstraintLayout>(R.id.hint_conceal_mode).visibility = View.GONE
    }

    /**
     * Mirror of setApplicationLock: the window-lock switch is always turned off, and the privacy
     * hint follows the new privacy state.
     */
    private fun setPrivacy(isSetConcealModel: Boolean) {
        findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.allow_im_lock).isChecked = false
        findViewById<SwitchCompat>(R.id.allow_im_lock).setOnCheckedChangeListener(allowImLockCheckedChangeListener)
        findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(null)
        findViewById<SwitchCompat>(R.id.allow_conceal_model).isChecked = isSetConcealModel
        findViewById<SwitchCompat>(R.id.allow_conceal_model).setOnCheckedChangeListener(allowConcealModelCheckedChangeListener)
        if (isSetConcealModel){
            findViewById<ConstraintLayout>(R.id.hint_conceal_mode).visibility = View.VISIBLE
        }else{
            findViewById<ConstraintLayout>(R.id.hint_conceal_mode).visibility = View.GONE
        }
    }

    /**
     * The dialog reports a display label and a number of minutes. The label is shown as it is, and
     * the minutes are stored as milliseconds. The 1000L makes the product a Long, so 5 becomes
     * 300000L.
     */
    private fun showSetLockTimeDialog(){
        var dialog = SetLockTimeDialog()
        dialog.init(object : SetLockTimeDialog.OnListener{
            override fun listener(item: String, time: Int) {
                findViewById<TextView>(R.id.lock_time).text = item
                privacyManager.setupUserLockDelay(time * 60 * 1000L)
            }
        },this)
        dialog.show(supportFragmentManager,"")
    }

    /**
     * Results come back from the activities and dialogs opened above and are handled on the main
     * thread, so the view updates run there. Actions not listed here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "create_pin_password_result" -> {
                setPrivacy(true)
            }
            "validate_application_lock_password_result" -> {
                // The user lock is closed in privacyManager before the switches are updated. The
                // other three actions only update the switches and hint.
                privacyManager.closeUserLock()
                setApplicationLock(false)
            }
            "create_application_password_result" -> {
                setApplicationLock(true)
            }
            "validate_pin_password_result" -> {
                setPrivacy(false)
            }
        }
    }

}
