/*
 * Runs a phone-number sign-in screen: an entrance animation reveals the form, the user enters a
 * number, a four-digit code is generated locally and sent by SMS, and the typed code is compared
 * against it before the account manager logs in. The code field stays null until an SMS send
 * succeeds, so onClick picks between sending, checking and rejecting from that one field. A
 * keyboard listener is attached only after the entrance animations finish, and it raises or
 * restores the bottom form through onKeyBoardShowing and onKeyBoardHidden, with isShow tracking
 * which layout is current. Every SMS request and each countdown subscription go into
 * compositeDisposable, which onDestroy disposes.
 */
package com.velrito.qchat.register

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.Html
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.velrito.qchat.MainActivity
import com.velrito.qchat.R
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.isMobile
import com.velrito.qchat.common.setOnKeyBoardVisibleChangedListener
import com.velrito.qchat.common.setStatusBarColor
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.sendSms
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_register.*
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * Can be started with a boolean extra under KEY_IS_SHOW_BACK_BTN that decides whether the close
 * button is shown.
 */
class RegisterActivity : BaseActivity(), View.OnClickListener {

    companion object {
        var KEY_IS_SHOW_BACK_BTN = "isShowBackBtn"
    }

    /**
     * Length in milliseconds of the field swap animations in frontToCode and backToNumber.
     */
    private val duration = 300L

    /**
     * Length in seconds of the resend countdown.
     */
    private val wait = 10

    /**
     * The last code sent by a successful SMS request, or null when none is pending; backToNumber
     * resets it so the next press on btn_send sends again.
     */
    private var code: String? = null

    private var number: String? = null

    /**
     * Starts as true, so the close button is shown unless the intent or saved state says
     * otherwise.
     */
    private var isShowBackBtn = true

    /**
     * True while the form is raised for the keyboard; it keeps repeated show or hide events from
     * replaying the animations.
     */
    private var isShow = false

    private val compositeDisposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent))
        // The layout is drawn under the status bar, which is why the close button's top margin is
        // pushed down by the status bar height below.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        setContentView(R.layout.activity_register)
        initData(savedInstanceState)
        btn_send.isEnabled = false
        btn_send.setOnClickListener(this)
        btn_resend.setOnClickListener(this)
        btn_back.setOnClickListener(this)

        playaAnimate()
        protocol.text = "我已经阅读并同意奇聊\"用户协议及规则\""
        protocol.text = Html.fromHtml("我已经阅读并同意奇聊\"用户协议及规则\"")

        if (isShowBackBtn) {
            bt_close.visibility = View.VISIBLE
            bt_close.setOnClickListener(this)
            val params = bt_close.layoutParams as ViewGroup.MarginLayoutParams
            // Adds the status bar height to the margin from the layout so the button clears the
            // transparent status bar.
            params.topMargin += DeviceUtils.getStatusBarHeight(this)
            bt_close.layoutParams = params
        } else {
            bt_close.visibility = View.GONE
        }
        edit_number.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                edit_number.textSize = if (s?.length == 0) {
                    16f
                } else 24f
                // Enabled only at exactly 13 characters; sendCode strips the spaces before
                // checking the number with isMobile.
                btn_send.isEnabled = s?.length == 13
            }
        })
        edit_code.addTextChangedListener(object : SimpleTextWatcher() {

            override fun afterTextChanged(s: Editable?) {
                edit_code.textSize = if (s?.length == 0) 16f else 24f
                // Four characters is the length of every code that buildCode makes.
                if (s?.length == 4) btn_send.setStatus(0)
            }
        })
    }

    private fun initData(savedInstanceState: Bundle?) {
        // Saved state wins over the intent extra, so the flag survives recreation; either source
        // falls back to the current value, true.
        isShowBackBtn = if (null != savedInstanceState) {
            savedInstanceState.getBoolean(KEY_IS_SHOW_BACK_BTN, isShowBackBtn)
        } else {
            intent.getBooleanExtra(KEY_IS_SHOW_BACK_BTN, isShowBackBtn)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putBoolean(KEY_IS_SHOW_BACK_BTN, isShowBackBtn)
        super.onSaveInstanceState(outState)
    }

    /**
     * Drops the logo through 0.6, 0.3 and 0.4 of the screen height down to 0 over 2000 ms, which
     * gives a bounce.
     */
    private fun playaAnimate() {
        val anim1 = ObjectAnimator.ofFloat(logo, "translationY", DeviceUtils.height * 0.6f, DeviceUtils.height * 0.3f, DeviceUtils.height * 0.4f, 0f)
        anim1.addUpdateListener {
            // The update listener fires on every frame, so the visibility check makes sure
            // showBottom runs once, the first frame past 1700 ms.
            if (it.currentPlayTime > 1700 && container.visibility != View.VISIBLE) {
                container.visibility = View.VISIBLE
                showBottom()
            }
        }
        anim1.duration = 2000
        anim1.start()
    }

    fun onKeyBoardShowing(height: Int) {

        if (isShow) return

        val anima1 = ObjectAnimator.ofFloat(logo, "scaleX", 1f, 0.85f)
        val anima2 = ObjectAnimator.ofFloat(logo, "scaleY", 1f, 0.85f)
        val anima3 = ObjectAnimator.ofFloat(welcome, "scaleX", 1f, 0.9f)
        val anima4 = ObjectAnimator.ofFloat(welcome, "scaleY", 1f, 0.9f)

        val anima5 = ObjectAnimator.ofFloat(image, "alpha", 1f, 0f)

        // distance1 is how far the keyboard reaches above outer's bottom edge, and distance2 is
        // the gap from welcome's top to bottom_layout's top. Example: keyboard 800, root 2000,
        // outer.bottom 1800 gives 600; bottom_layout.y 1200, welcome.y 400 and welcome height 200
        // give 1200 - 400 - 200 - 15 = 585. The smaller value, 585, is used, so the form lifts by
        // 585 and stops 15 px below welcome.
        val distance1 = (height - (root.measuredHeight - outer.bottom)).toFloat()
        val distance2 = bottom_layout.y - welcome.y
        val targetY = -Math.min(distance1, distance2 - welcome.measuredHeight - 15)

        val anima6 = ObjectAnimator.ofFloat(bottom_layout, "translationY", targetY)

        val set = AnimatorSet()
        set.duration = 200
        set.playTogether(anima5, anima6, anima1, anima2, anima3, anima4)
        set.start()
        isShow = true
    }

    fun onKeyBoardHidden() {

        if (!isShow) return

        val anima1 = ObjectAnimator.ofFloat(logo, "scaleX", 0.85f, 1f)
        val anima2 = ObjectAnimator.ofFloat(logo, "scaleY", 0.85f, 1f)
        val anima3 = ObjectAnimator.ofFloat(welcome, "scaleX", 0.9f, 1f)
        val anima4 = ObjectAnimator.ofFloat(welcome, "scaleY", 0.9f, 1f)

        val anima5 = ObjectAnimator.ofFloat(image, "alpha", 0f, 1f)
        // Moves back to translation 0, wherever the raise in onKeyBoardShowing left it.
        val anima6 = ObjectAnimator.ofFloat(bottom_layout, "translationY", 0f)

        val set = AnimatorSet()
        set.duration = 200
        set.playTogether(anima5, anima6, anima1, anima2, anima3, anima4)
        set.start()

        isShow = false
    }

    /**
     * Slides the view up 75 px while fading it in, and then runs block, if one was given, when the
     * set ends.
     */
    private fun showView(view: View, duration: Long, block: (() -> Unit)? = null) {
        val anim1 = ObjectAnimator.ofFloat(view, "translationY", 75f, 0f)
        val anim2 = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        val set = AnimatorSet()
        set.duration = duration
        set.playTogether(anim1, anim2)
        set.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationEnd(animation: Animator?) {
                block?.invoke()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })
        set.start()
    }

    private fun showBottom() {
        val duration = 300L
        // The staggered durations of 300, 400 and 500 ms make the three parts settle one after
        // another.
        showView(welcome, duration)
        showView(image, duration + 100)
        showView(bottom_layout, duration + 200) {
            // Registered only once bottom_layout has finished appearing, so keyboard moves can't
            // collide with the entrance animation; an isOpen value of 0 is treated as the keyboard
            // showing.
            setOnKeyBoardVisibleChangedListener { isOpen, height ->
                if (isOpen == 0)
                    onKeyBoardShowing(height)
                else onKeyBoardHidden()

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending SMS callbacks and the countdown, so they don't touch the views after the
        // activity is destroyed.
        compositeDisposable.dispose()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.bt_close -> {
                finish()
            }
            // With no code sent yet the press sends one; with a code pending, it logs in on a
            // match and shows an error toast on a mismatch.
            R.id.btn_send -> {
                if (code != null && code == edit_code.text.toString()) {
                    login()
                } else if (code != null) {
                    val toast = Toast.makeText(this, "验证码错误", Toast.LENGTH_SHORT)
                    toast.show()
                } else
                    sendCode()
            }
            R.id.btn_back -> {
                backToNumber()
            }
            R.id.btn_resend -> {
                resendCode()
            }
            else -> {
            }
        }
    }

    private fun sendCode() {
        number = edit_number.text.toString().replace(" ", "")
        number?.let {
            if (it.isMobile()) {
                // The number field is locked while the request is in flight, and the failure
                // branch unlocks it.
                edit_number.isFocusable = false
                edit_number.isFocusableInTouchMode = false
                btn_send.setStatus(1)
                val tempCode = buildCode()
                val disposable = ApiHelper.INSTANCE.sendSms(it, tempCode, { result: ApiResult, msg: String? ->
                    if (result == ApiResult.SUCCESSFUL) {
                        val toast = Toast.makeText(this, tempCode, Toast.LENGTH_SHORT)
                        toast.show()
                        // The code is stored only after a successful send, so a failed send leaves
                        // btn_send in its sending mode.
                        code = tempCode
                        frontToCode()
                        startCountdown()
                    } else {
                        msg?.let {
                            val toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                            toast.show()
                        }
                        btn_send.setText(R.string.next_step)
                        btn_send.setStatus(0)
                        edit_number.isFocusable = true
                        edit_number.isFocusableInTouchMode = true
                    }
                })
                compositeDisposable.add(disposable)
            } else {
                val toast = Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT)
                toast.show()
            }
        }
    }

    /**
     * Relies on number having been set by an earlier successful sendCode; the resend button only
     * appears after frontToCode. The previous code stays valid until the new send succeeds.
     */
    private fun resendCode() {
        edit_code.setText(null)
        btn_resend.setStatus(1)
        val tempCode = buildCode()
        val disposable = ApiHelper.INSTANCE.sendSms(number!!, tempCode, { result: ApiResult, msg: String? ->
            if (result == ApiResult.SUCCESSFUL) {
                code = tempCode
                val toast = Toast.makeText(this, code!!, Toast.LENGTH_SHORT)
                toast.show()
                startCountdown()
            } else {
                msg?.let {
                    val toast = Toast.makeText(this, it, Toast.LENGTH_SHORT)
                    toast.show()
                }
                btn_resend.text = "重发"
                btn_resend.setStatus(0)
                btn_back.visibility = View.VISIBLE
            }
        })
        compositeDisposable.add(disposable)
    }

    private fun login() {
        edit_code.isEnabled = false
        btn_back.visibility = View.GONE
        btn_send.setStatus(1)
        // A result of 0 goes to ProfileActivity with the number and 1 goes to MainActivity; any
        // other value restores the code field and the back button so the user can retry.
        accountManager.login(number!!, { result: Int, msg: String? ->
            when (result) {
                0, 1 -> {
                    edit_layout.visibility = View.INVISIBLE
                    btn_send.text = "验证成功！"
                    btn_send.setStatus(0)
                    btn_send.postDelayed(object : Runnable {
                        override fun run() {
                            if (result == 0) {
                                val intent = Intent(this@RegisterActivity, ProfileActivity::class.java)
                                intent.putExtra("number", number)
                                startActivity(intent)
                            } else {
                                startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                            }
                            // Removes the posted runnable from the button before the activity
                            // finishes.
                            btn_send.removeCallbacks(this)
                            finish()
                        }
                    }, 500L)
                }
                else -> {
                    val toast = Toast.makeText(this, "网络错误: $msg", Toast.LENGTH_SHORT)
                    toast.show()
                    edit_code.isEnabled = true
                    btn_back.visibility = View.VISIBLE
                    btn_send.text = "OK"
                    btn_send.setStatus(0)
                }
            }
        })
    }

    /**
     * Four digits from 0 to 9 joined as a string, for example 0, 4, 2, 7 gives "0427";
     * concatenating the digits keeps leading zeros.
     */
    private fun buildCode(): String {
        val random = SecureRandom()
        return random.nextInt(10).toString() +
                random.nextInt(10) +
                random.nextInt(10) +
                random.nextInt(10)
    }

    fun frontToCode() {
        btn_resend.alpha = 0f
        btn_resend.visibility = View.VISIBLE
        btn_resend.animate().alpha(1f).duration = duration
        edit_code.alpha = 0f
        edit_code.visibility = View.VISIBLE
        edit_code.requestFocus()
        edit_code.animate().alpha(1f).duration = duration

        // setListener(null) clears the end listener left on this animator by backToNumber, which
        // would otherwise hide and empty the code field when this slide ends.
        edit_number.animate().translationX(-edit_number.width.toFloat())
            .setListener(null).duration = duration
        protocol.visibility = View.INVISIBLE
        hint.visibility = View.INVISIBLE
    }

    private fun backToNumber() {
        code = null

        btn_send.setText(R.string.next_step)
        btn_send.setStatus(0)

        protocol.visibility = View.VISIBLE
        hint.visibility = View.VISIBLE
        btn_back.visibility = View.GONE

        edit_number.isEnabled = true
        edit_number.isFocusable = true
        edit_number.isFocusableInTouchMode = true

        btn_resend.animate().alpha(0f).duration = duration
        edit_code.animate().alpha(0f).duration = duration
        // The code field and the resend button are hidden and emptied only when the slide back
        // ends, so they can fade out first.
        edit_number.animate().translationX(0f).setDuration(duration)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    btn_resend.visibility = View.GONE
                    edit_code.visibility = View.GONE
                    edit_code.setText(null)
                }
            })
    }

    fun startCountdown() {
        btn_resend.text = "${wait}s"
        btn_resend.setStatus(3)
        btn_send.text = "确定"
        btn_send.setStatus(2)
        // Emits 0 to 10 once a second, starting at once, so current counts 10 down to 0; at 0
        // resending is allowed again and the back button reappears. Until then the back button
        // stays hidden.
        val disposable = Observable.intervalRange(0, wait + 1L, 0, 1, TimeUnit.SECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val current = wait - it.toInt()
                if (current == 0) {
                    btn_resend.text = "重发"
                    btn_resend.setStatus(0)
                    btn_back.visibility = View.VISIBLE
                } else {
                    btn_resend.text = "${current}s"
                    btn_back.visibility = View.GONE
                }
            }
        compositeDisposable.add(disposable)
    }




}
