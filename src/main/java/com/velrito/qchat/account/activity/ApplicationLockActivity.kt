/*
 * Creates a four-digit application lock password in two passes. Digits from a custom number
 * keyboard are appended to a disabled password field, and a text watcher acts whenever the field
 * reaches four characters. The first entry is stored and the screen switches to confirmation. A
 * matching second entry posts an event, shows a toast, saves the lock through the privacy manager
 * and closes the screen. A mismatch shakes the field, and the third mismatch sends the user back
 * to the first pass.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.animation.AnimationUtils
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.account.widget.NumberKeyboardView
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.PwdEditText
import com.velrito.qchat.manager.account.privacyManager

import org.greenrobot.eventbus.EventBus

class ApplicationLockActivity : BaseActivity(), NumberKeyboardView.KeyBoardListener {
    /**
     * Tells the watcher which pass the next four digits belong to.
     */
    enum class Status { InputPassword, ConfirmPassword }

    private var status = Status.InputPassword
    /**
     * Counts mismatches in the confirm pass; it is reset to 0 each time confirmation starts.
     */
    private var errorCount = 0
    /**
     * Holds the first-pass entry, which is compared with the confirm entry and saved when they
     * match.
     */
    private var password : String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_application_lock)
        findViewById<NumberKeyboardView>(R.id.number_keyboard_view).setKeyBoardListener(this)

        // Disabled so that input comes only from the number keyboard; onRevoke enables it briefly
        // to delete a digit.
        findViewById<PwdEditText>(R.id.pwdEditText).isEnabled = false
        findViewById<PwdEditText>(R.id.pwdEditText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s1: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s1: CharSequence, start: Int, before: Int, count: Int) {
                Log.e("lockdebug", "s.length:${s1.length}")

                // Clearing the field also fires this watcher with length 0, which this check
                // ignores.
                if (s1.length == 4) {
                    if (status == Status.InputPassword) {
                        password = s1.toString()
                        setStatusToConfirmPassword()
                    } else {
                        if (s1.toString() == password) {//两次输入一致
                            EventBus.getDefault().post(Event("create_application_password_result"))
                            QChatToast.getInstance().show("创建应用锁密码成功")
                            val accountManager = privacyManager
                            accountManager.setupUserLock(password!!)
                            finish()
                        } else {
                            val animation = AnimationUtils.loadAnimation(this@ApplicationLockActivity, R.anim.dithering)
                            findViewById<PwdEditText>(R.id.pwdEditText).startAnimation(animation)
                            // For example, the first mismatch raises errorCount from 0 to 1 and
                            // the second from 1 to 2. The third finds 2 and returns to the first
                            // pass.
                            if (errorCount == 2) {
                                setStatusToReInputPassword()
                            } else {
                                errorCount++
                                findViewById<PwdEditText>(R.id.pwdEditText).setText("")
                                findViewById<TextView>(R.id.hint_application_lock).text = "${errorCount}次输入错误"
                            }
                        }
                    }
                }
            }

        })
    }

    private fun setStatusToConfirmPassword() {
        findViewById<PwdEditText>(R.id.pwdEditText).setText("")
        findViewById<TextView>(R.id.hint_application_lock).text = "请输入密码确认"
        status = Status.ConfirmPassword
        errorCount = 0
    }

    /**
     * errorCount is left as is here; setStatusToConfirmPassword resets it once a new first entry
     * is complete.
     */
    private fun setStatusToReInputPassword() {
        findViewById<PwdEditText>(R.id.pwdEditText).setText("")
        findViewById<TextView>(R.id.hint_application_lock).text = "请重新输入密码"
        status = Status.InputPassword
    }

    override fun onKey(key: String) {
        findViewById<PwdEditText>(R.id.pwdEditText).text!!.append(key)
    }

    override fun onCancel() {
        finish()
    }

    override fun onRevoke() {
        // Builds a DEL key press that carries the soft-keyboard flag, the same as a backspace.
        val deleteEvent = KeyEvent(0, 0, KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
        // With the cursor at 0 a delete removes nothing, so the cursor is moved to the end first.
        // For example, with text "12" the cursor goes to 2 and DEL leaves "1".
        if (findViewById<PwdEditText>(R.id.pwdEditText).selectionStart == 0 && findViewById<PwdEditText>(R.id.pwdEditText).selectionEnd == 0) {
            if( findViewById<PwdEditText>(R.id.pwdEditText).text!!.length > 0) {
                findViewById<PwdEditText>(R.id.pwdEditText).setSelection( findViewById<PwdEditText>(R.id.pwdEditText).text!!.length)
            }
        }
        // The disabled field would not take the key, so it is enabled only around the dispatch.
        findViewById<PwdEditText>(R.id.pwdEditText).isEnabled = true
        findViewById<PwdEditText>(R.id.pwdEditText).dispatchKeyEvent(deleteEvent)
        findViewById<PwdEditText>(R.id.pwdEditText).isEnabled = false
    }
}
