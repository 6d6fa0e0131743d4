/*
 * Shows a four-digit application-lock PIN prompt whose digits come only from NumberKeyboardView
 * and are checked against privacyManager.userLock. The purpose passed to newInstance picks the
 * behaviour: lock mode blocks Back and starts a timed wait after five wrong entries, and the
 * wait's start time is persisted. Validate mode posts an event on success and closes with a toast
 * on any wrong entry. Keys are appended to a disabled PwdEditText, and its text watcher does the
 * check. close() runs the keyboard layout's stop animation, and onStopAnimationEnd then dismisses
 * the dialog.
 */
package com.velrito.qchat.account.dialog

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.account.widget.NumberKeyboardView
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.requireView
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.BottomAnimatorLayout
import com.velrito.qchat.common.widget.PwdEditText
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.manager.account.privacyManager

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus

/**
 * 输入密码
 */
class InputApplicationLockPasswordDialog : BaseDialogFragment(), NumberKeyboardView.KeyBoardListener,
    BottomAnimatorLayout.Listener {
    /**
     * Only two purpose values are defined: 0 for lock mode and 1 for validate mode.
     */
    companion object {
        /**
         * 用于应用锁解锁
         */
        const val APPLICATION_PASSWORD_PURPOSE_TO_APPLICATION_LOCK = 0

        /**
         * 用于校验应用锁密码
         */
        const val APPLICATION_PASSWORD_PURPOSE_TO_VALIDATE_APPLICATION_LOCK = 1

        /**
         * The same key is used for the fragment arguments and for the saved instance state.
         */
        private const val KEY_PIN_PASSWORD_PURPOSE = "pin_password_purpose"

        /**
         * The purpose goes into the arguments so the fragment manager can recreate the dialog with
         * the same mode.
         */
        fun newInstance(pinPasswordPurpose: Int): InputApplicationLockPasswordDialog {
            val dialogFragment = InputApplicationLockPasswordDialog()
            val bundle = Bundle()
            bundle.putInt(KEY_PIN_PASSWORD_PURPOSE, pinPasswordPurpose)
            dialogFragment.arguments = bundle
            return dialogFragment
        }
    }

    // 用于应用锁
    private var applicationPasswordPurpose: Int = 0
    /**
     * Holds the running countdown so a new countdown or onDestroy can cancel it.
     */
    private var disposable: Disposable? = null
    /**
     * Counts wrong entries in lock mode and is never reset, so once it reaches 4 every further
     * wrong entry starts a new wait.
     */
    private var errorCount: Int = 0
    /**
     * Given in seconds, but compared against the persisted timestamp after being multiplied by
     * 1000.
     */
    private var wait: Long = 60L
    /**
     * Read by onKey and onRevoke, and stays false while countdown shows a positive number of
     * seconds.
     */
    private var isAllowedInputPassword = true

    /**
     * This dialog sets the lock flag on creation and clears it only after a correct PIN.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData(savedInstanceState)
        privacyManager.isUseLockScreen = true
    }

    /**
     * Saved state takes precedence over the arguments, and both fall back to the current value 0
     * (lock mode) when the key is missing.
     */
    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            applicationPasswordPurpose =
                savedInstanceState.getInt(KEY_PIN_PASSWORD_PURPOSE, applicationPasswordPurpose)
        } else
            if (arguments != null) {
                applicationPasswordPurpose =
                    requireNotNull(arguments).getInt(KEY_PIN_PASSWORD_PURPOSE, applicationPasswordPurpose)
            }
    }

    /**
     * Saved so initData can restore the mode after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_PIN_PASSWORD_PURPOSE, applicationPasswordPurpose)
        super.onSaveInstanceState(outState)

    }

    override fun setDialogStyle() {
        backgroundColor = R.color.yellow
        setStyle(STYLE_NO_TITLE, R.style.InputApplicationPasswordDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.dialog_application_lock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<NumberKeyboardView>(R.id.number_keyboard_view).setKeyBoardListener(this)
        // The field is disabled so it cannot take focus or system input; digits arrive only
        // through onKey.
        requireView().findViewById<PwdEditText>(R.id.pwdEditText).isEnabled = false
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).setListener(this)
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).setIsDefaultStartAnimator(false)
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).setAnimatorDuration(300)
        // The keyboard starts off-screen, one full device height below, and slides in after 400
        // ms. The null check skips the slide if the view was destroyed in the meantime.
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).translationY = DeviceUtils.height.toFloat()
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).postDelayed(object : Runnable {
            override fun run() {
                val root = this@InputApplicationLockPasswordDialog.view ?: return
                root.findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).start()
            }

        }, 400)

        // The open-keyboard button appears after the same 400 ms delay and replays the slide-in
        // animation.
        requireView().findViewById<LargeButton>(R.id.btn_open_keyboard).visibility = View.GONE
        requireView().findViewById<LargeButton>(R.id.btn_open_keyboard).postDelayed(object : Runnable {
            override fun run() {
                val root = this@InputApplicationLockPasswordDialog.view ?: return
                root.findViewById<LargeButton>(R.id.btn_open_keyboard).visibility = View.VISIBLE
            }

        }, 400)
        requireView().findViewById<LargeButton>(R.id.btn_open_keyboard).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).start()
            }
        })
        requireView().findViewById<PwdEditText>(R.id.pwdEditText).addTextChangedListener(object :
            SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s == null) {
                    return
                }
                // The PIN is checked only when exactly four characters are present. For example,
                // "1234" matches a stored "1234", but an empty stored PIN never matches.
                if (s.length == 4) {
                    val pwd = privacyManager.userLock
                    if (s.toString() == pwd && pwd.isNotEmpty()) {
                        if (applicationPasswordPurpose == APPLICATION_PASSWORD_PURPOSE_TO_VALIDATE_APPLICATION_LOCK) {
                            EventBus.getDefault()
                                .post(Event("validate_application_lock_password_result"))
                        }
                        privacyManager.isUseLockScreen = false
                        close()
                    } else {
                        // In validate mode a single wrong entry closes the dialog.
                        if (applicationPasswordPurpose == APPLICATION_PASSWORD_PURPOSE_TO_VALIDATE_APPLICATION_LOCK) {
                            close()
                            QChatToast.getInstance().show("密码输入错误")
                            return
                        }
                        // The first four wrong entries increment errorCount to 1–4 and clear the
                        // field. The fifth arrives with errorCount at 4, records the time and
                        // starts a 60-second wait.
                        if (errorCount == 4) {
                            // 输入错误5次
                            privacyManager.inputPasswordErrorWaitTime = System.currentTimeMillis()
                            countdown(wait)
                        } else {
                            errorCount++
                            requireView().findViewById<PwdEditText>(R.id.pwdEditText).setText("")
                            requireView().findViewById<TextView>(R.id.hint_application_lock).text =
                                "${errorCount}次输入错误"
                        }
                    }
                }
            }
        })
        // Resumes a wait that is still running when the view is rebuilt. For example, with a
        // timestamp 20 000 ms old, the wait is (60 000 − 20 000) / 1000 = 40 seconds. Integer
        // division drops any partial second.
        val elapsed = System.currentTimeMillis() - privacyManager.inputPasswordErrorWaitTime
        if (elapsed < wait * 1000) {
            // 当前正在等待
            countdown((wait * 1000 - elapsed) / 1000)
        }
    }

    /**
     * intervalRange emits 0..waitSeconds, one value per second starting at once, so i runs down
     * from waitSeconds to 0. With 3 the hint shows 3, 2 and 1, and then input is re-enabled. With
     * 0 the only tick re-enables input at once.
     */
    private fun countdown(waitSeconds: Long) {
        // 取消上一次的倒计时
        disposable?.let {
            // Cancels a previous countdown so two of them never write to the hint at the same
            // time.
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
        disposable = Observable.intervalRange(0, waitSeconds + 1, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer {
                val i: Int = (waitSeconds - it).toInt()
                if (i == 0) {
                    requireView().findViewById<TextView>(R.id.hint_application_lock).text =
                        "请重输密码"
                    isAllowedInputPassword = true
                    requireView().findViewById<PwdEditText>(R.id.pwdEditText).setText("")
                } else {
                    isAllowedInputPassword = false
                    requireView().findViewById<TextView>(R.id.hint_application_lock).text =
                        "请${i}秒后再试"
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposed here so pending ticks do not call requireView after the fragment is destroyed.
        disposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
    }

    /**
     * Dismissal happens later, in onStopAnimationEnd, through the listener registered in
     * onViewCreated.
     */
    private fun close() {
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).stop()
    }

    override fun onStopAnimationEnd() {
        dismiss()
    }


    /**
     * A non-zero translationY means the keyboard is not fully shown. The event is consumed in both
     * modes, so Back never falls through.
     */
    override fun onBackPressed(): Boolean {
        // 应用锁界面屏蔽返回键；否则键盘未展开时关闭对话框，键盘已展开时收起键盘
        return if (applicationPasswordPurpose == APPLICATION_PASSWORD_PURPOSE_TO_APPLICATION_LOCK) {
            true
        } else {
            if (requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).translationY != 0f) {
                dismiss()

            } else {
                close()
            }
            true
        }
    }

    /**
     * No length limit is applied here; the text watcher reacts when the fourth digit arrives.
     */
    override fun onKey(key: String) {
        if (isAllowedInputPassword) {
            val sb = requireView().findViewById<PwdEditText>(R.id.pwdEditText).text
            sb!!.append(key)
        }
    }

    /**
     * Hides the keyboard without notifying the listener, so the dialog stays open and the button
     * can bring the keyboard back.
     */
    override fun onCancel() {
        requireView().findViewById<BottomAnimatorLayout>(R.id.keyboard_layout).stopAndNoListener()

    }

    /**
     * The disabled field is enabled only while a synthetic DEL key event is dispatched to it. A
     * cursor sitting at 0 in non-empty text is moved to the end first, so the delete removes the
     * last digit.
     */
    override fun onRevoke() {
        if (isAllowedInputPassword) {
            val keyEvent = KeyEvent(
                0,
                0,
                KeyEvent.ACTION_DOWN,
                KeyEvent.KEYCODE_DEL,
                0,
                0,
                0,
                0,
                KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
            )
            requireView().findViewById<PwdEditText>(R.id.pwdEditText).isEnabled = true
            if (requireView().findViewById<PwdEditText>(R.id.pwdEditText).selectionStart == 0 && requireView().findViewById<PwdEditText>(
                    R.id.pwdEditText
                ).selectionEnd == 0 && requireView().findViewById<PwdEditText>(R.id.pwdEditText).text!!.isNotEmpty()
            ) {
                requireView().findViewById<PwdEditText>(R.id.pwdEditText)
                    .setSelection(requireView().findViewById<PwdEditText>(R.id.pwdEditText).text!!.length)
            }
            Log.e("lockdebug", "onRevoke")
            requireView().findViewById<PwdEditText>(R.id.pwdEditText).dispatchKeyEvent(keyEvent)
            requireView().findViewById<PwdEditText>(R.id.pwdEditText).isEnabled = false
        }
    }
}
