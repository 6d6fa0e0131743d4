/*
 * Shows a slide-in voice recording panel that records while a controller view is long-pressed, and
 * decides on release whether to send or discard the clip. setController attaches a long-click
 * listener that checks the keyboard and the RECORD_AUDIO permission before sliding the panel in
 * and calling start(). start() resets the UI, starts the recorder and a one-millisecond interval
 * that updates the time text and progress width for up to RECORDER_DURATION. Touch moves that
 * cross the tips view swap between animSend and animCancel, which drive the circle2Line and
 * line2Circle progress transitions through canUpdateProgress, firstTimeStart, isTimeUp and two
 * pending-timer Disposables. On release the panel slides out, the interval is disposed and send()
 * finishes the recording, whose onSend callback posts an EventBus event only when isSendVoice is
 * set and the recording is long enough.
 */
package com.velrito.qchat.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.isKeyBoardShow
import com.velrito.qchat.common.setWidth
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.voice.ui.CustomizeRecorderView
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.chat_voice_recoder_view.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert

class ChatVoiceRecorderView :  ConstraintLayout{

    companion object {
        /** 录制时长   ms */
        private const val RECORDER_DURATION = 60_000L
        /**
         * Shared by the slide, send and cancel animations and by the circle2Line and line2Circle
         * timers, so each timer fires just as its animation ends.
         */
        private const val DURATION = 500L
    }

    /**
     * Only one controller is listened to at a time. setController removes the listeners from the
     * previous one first.
     */
    private var controller: View? = null

    /**
     * Holds the interval subscription made in start(). Disposing it on release stops onNext
     * updates, but it does not run onComplete, so isTimeUp stays false in that case.
     */
    var disposable: Disposable? = null

    /**
     * Must be called before any long press, because activity is lateinit and onLongClick reads it.
     */
    fun setController(controller: View?, activity: AppCompatActivity) {
        setController(controller)
        this.activity = activity
    }


    private fun setController(controller: View?) {
        // Detaches the old controller so it can no longer start a recording. Passing null leaves
        // no controller attached.
        this.controller?.setOnTouchListener(null)
        this.controller?.setOnLongClickListener(null)

        this.controller = controller

        this.controller?.setOnLongClickListener(onLongClickListener)
        this.controller?.setOnTouchListener(onTouchListener)
    }

    /**
     * Returns false for every event, so the controller's own touch handling still runs, including
     * the long-press detection that fires onLongClickListener.
     */
    private val onTouchListener by lazy {
        object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        downY = 0f
                        animVoiceRecorderOff.start()

                        // Screen y grows downward, so a release below the top of tips means send.
                        // With tipsY 800, a release at rawY 950 sets true and one at 600 sets
                        // false. ACTION_CANCEL is judged by its coordinate in the same way.
                        isSendVoice = event.rawY > tipsY

                        disposable?.run { if (!this.isDisposed) dispose() }

                        // animVoiceRecorderOff only sets GONE when it ends, so the panel is still
                        // visible here after a recording. send() runs whether or not isSendVoice
                        // is set, and onSend decides whether anything is posted.
                        if (visibility == View.VISIBLE) send()

                    }
                    else -> {
                        // Detects a crossing by comparing this y with the previous one. downY is 0
                        // after a release, so with tipsY 800 the first event of a gesture at rawY
                        // 900 starts animSend. Moving from 900 to 700 starts animCancel. Equal
                        // values start neither.
                        if (event!!.rawY > tipsY && downY < tipsY) {
                            animSend.start()
                        } else if (event.rawY < tipsY && downY > tipsY) {
                            animCancel.start()
                        }
                        // Stored so the next event can tell which side of tips the finger came
                        // from.
                        downY = event.rawY
                    }
                }
                return false
            }

        }
    }

    private val onLongClickListener by lazy {
        object : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                // Returning false leaves the long press unconsumed, so no recording starts while
                // the keyboard is showing.
                if (activity.isKeyBoardShow()) return false

                if (ContextCompat.checkSelfPermission(
                        activity,
                        android.Manifest.permission.RECORD_AUDIO
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // Slides the panel in from below. start() then also makes it visible and plays
                    // the send state.
                    animVoiceRecorderOn.start()

                    start()

                    return true
                } else {
                    // The request is asynchronous and this gesture never records. A grant only
                    // takes effect on the next long press, and a denial shows an alert.
                    RxPermissions(activity)
                        .request(android.Manifest.permission.RECORD_AUDIO)
                        .subscribe(object : Consumer<Boolean> {
                            override fun accept(grant: Boolean) {
                                if (!grant) {
                                    context.alert("请打开录音权限", "提示") {
                                        positiveButton("确定") { }
                                    }.show()
                                }
                            }

                        })
                }

                // Reached only on the permission-request path, so the press is not consumed.
                return false
            }
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Inflation must come first, because recorder, time, progress and the other synthetic
        // views are looked up from this layout.
        View.inflate(context, R.layout.chat_voice_recoder_view, this)

        // Of these callbacks, only onSend acts.
        recorder.recoderListener = object : CustomizeRecorderView.RecorderListener {
            override fun onFinish(str: String) {

            }

            override fun onSend(recognitionText: String, voiceFilePath: String) {
                if (isSendVoice) {
                    // Cleared at once, so one release posts at most one message even if onSend is
                    // called again.
                    isSendVoice = false
                    // Recordings with a getTime() of 1000 or less show a toast instead of being
                    // posted.
                    if (getTime() > 1000) {
                        // 发送聊天消息
                        EventBus.getDefault()
                            .post(Event("prepare_send_audio_message", File(voiceFilePath), "", getTime()))
                    } else {
                        QChatToast.getInstance().show(R.string.error_audio_record_time_is_short)
                    }
                }
            }

            override fun onRecognitionDataFail(errorString: String, errorId: Int) {

            }

            override fun onRecognitionData(text: String, isLast: Boolean) {

            }
        }

        // reset() sets these same flags again at the start of each recording.
        firstTimeStart = true
        canUpdateProgress = true
    }

    internal fun start() {
        // Clears any cancel-state look left by the previous gesture before the new recording is
        // shown.
        reset()

        // 隐藏键盘
        this.controller.run {
            // The keyboard is hidden only when the controller is an EditText.
            if (this != null && this is EditText) {
                this.hideKeyboard()
            }
        }

        recorder.startRecord()


        // Emits 1 to RECORDER_DURATION, one value per millisecond with no initial delay. It
        // completes after the last value unless it is disposed on release first.
        Observable.intervalRange(1, RECORDER_DURATION, 0, 1, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                // Runs only when the full duration elapses. isTimeUp lets a later circle2Line fill
                // the progress bar, since onNext will not run again.
                override fun onComplete() {
                    recorder.stopRecord()
                    isTimeUp = true
                }

                // Kept so the touch listener can cancel the interval on release.
                override fun onSubscribe(d: Disposable) {
                    disposable = d
                }

                override fun onNext(t: Long) {
                    // 录制时间
                    val minutes = t / 1000 / 60
                    // Takes t in milliseconds. For t = 75_430, minutes is 1 and seconds is 75 - 60
                    // = 15. The remainder of 430 ms becomes 430 / 1000.0 * 100 = 43, so the text
                    // is "01:15,43", with hundredths last.
                    val seconds = (t / 1000) - minutes * 60
                    time.text =
                        String.format("%02d", minutes) + ":" + String.format("%02d", seconds) + "," + String.format("%02d", ((t - minutes * 60 * 1000 - seconds * 1000) / 1000.0 * 100).toInt())

                    // 根据录制时长更新进度条
                    if (canUpdateProgress) {
                        progress.alpha = 1f
                        progress.setImageResource(R.drawable.ic_line_to_circle01)
                        // The width is the elapsed fraction of the panel width. At t = 30_000 with
                        // a measuredWidth of 1080, it is 0.5 * 1080 = 540 px.
                        progress.setWidth((t / RECORDER_DURATION.toFloat() * measuredWidth).toInt())
                    }
                }

                override fun onError(e: Throwable) {
                    recorder.stopRecord()
                    isTimeUp = true
                }

            })

        // reset() set firstTimeStart, so the circle2Line call from this animation's start only
        // clears the flag. The bar is then drawn by onNext rather than by the frame animation.
        animSend.start()
        visibility = View.VISIBLE
    }

    private fun getTime(): Long {
        return recorder.getTime()
    }

    internal fun send() {
        // The result arrives asynchronously through recorderListener.onSend.
        recorder.sendRecord()
    }

    private fun reset() {
        // Puts every element in the same state animSend ends in, so a new recording always begins
        // in the send look.
        time.text = "00:00,00"
        ic_close.alpha = 0f
        tips.alpha = 1f
        image_big.scaleX = 1f
        image_big.scaleY = 1f
        time.alpha = 1f
        tip_cancel.alpha = 0f
        recorder.alpha = 1f
        line_cancel.alpha = 0f
        progress.setImageResource(R.drawable.ic_line_to_circle01)
        progress.setWidth(0)
        progress.alpha = 1f

        isTimeUp = false
        canUpdateProgress = true
        firstTimeStart = true
    }




    /**
     * Re-read on every access, so it follows the tips view if the layout moves. It is the top edge
     * in window coordinates.
     */
    private val tipsY: Int
        get() {
            val location = intArrayOf(0, 0)
            tips.getLocationInWindow(location)

            return location[1]
        }

    // 最后一次手指所在屏幕坐标y值
    private var downY = 0f

    // 触摸释放时手指位于滑动提示下方 为true
    var isSendVoice = false

    internal val animVoiceRecorderOn by lazy {
        // Lazy, so y + measuredHeight is taken once, on first use. It slides the panel up from
        // that offset to y = 0 and makes it visible as it starts.
        ObjectAnimator.ofFloat(this, "y", y + measuredHeight, 0f).apply {
            setDuration(DURATION)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationEnd(p0: Animator?) {
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                    visibility = View.VISIBLE
                }

            })
        }
    }

    internal val animVoiceRecorderOff by lazy {
        // With a single value, the animation starts from the current y and slides to the offset
        // captured when it is first used. The panel is hidden only when the animation ends.
        ObjectAnimator.ofFloat(this, "y", y + measuredHeight).apply {
            setDuration(DURATION)
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationEnd(p0: Animator?) {
                    visibility = View.GONE
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {

                }

            })
        }
    }

    internal val animSend by lazy {
        // Moves the panel to the send state. The big icon grows from 0 to 1, and the time,
        // recorder, tips and progress fade in, while the small icon, cancel tip, cancel line and
        // close icon fade out. Single-value animators start from each view's current value.
        AnimatorSet().setDuration(DURATION).apply {
            play(
                ObjectAnimator.ofFloat(
                    image_big,
                    "scaleX",
                    0f,
                    1f
                )
            ).with(
                ObjectAnimator.ofFloat(
                    image_big,
                    "scaleY",
                    0f,
                    1f
                )
            )
                .with(
                    ObjectAnimator.ofFloat(
                        image_small,
                        "alpha",
                        0f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        time,
                        "alpha",
                        1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        tip_cancel,
                        "alpha",
                        0f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        recorder,
                        "alpha",
                        1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        line_cancel,
                        "alpha",
                        0f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        tips,
                        "alpha",
                        1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        ic_close,
                        "alpha",
                        0f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        progress,
                        "alpha",
                        1f
                    )
                )


            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {

                }

                override fun onAnimationEnd(p0: Animator?) {

                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                    // Runs before the line2Circle timer is disposed. That timer's doOnDispose
                    // cancels animCancel, so the two states never animate together.
                    circle2Line()

                    line2CircleListener?.run { if (!this.isDisposed) dispose() }
                }

            })
        }
    }

    internal val animCancel by lazy {
        // Mirror of animSend for the cancel state. It shrinks the big icon and shows the cancel
        // tip, cancel line and close icon.
        AnimatorSet().setDuration(DURATION).apply {
            play(
                ObjectAnimator.ofFloat(
                    image_big,
                    "scaleX",
                    1f,
                    0f
                )
            ).with(
                ObjectAnimator.ofFloat(
                    image_big,
                    "scaleY",
                    1f,
                    0f
                )
            )
                .with(
                    ObjectAnimator.ofFloat(
                        image_small,
                        "alpha",
                        1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        time,
                        "alpha",
                        0f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        tip_cancel,
                        "alpha",
                        1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        recorder,
                        "alpha",
                        0f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        line_cancel,
                        "alpha",
                        1f
                    )
                )
                .with(
                    ObjectAnimator.ofFloat(
                        tips,
                        "alpha",
                        0f
                    )
                ).with(
                ObjectAnimator.ofFloat(
                    ic_close,
                    "alpha",
                    1f
                )
            )

            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(p0: Animator?) {
                }

                override fun onAnimationEnd(p0: Animator?) {
                }

                override fun onAnimationCancel(p0: Animator?) {
                }

                override fun onAnimationStart(p0: Animator?) {
                    // Stops onNext from redrawing the bar while it shrinks.
                    canUpdateProgress = false

                    // Disposing a pending circle2Line timer also cancels animSend and clears
                    // canUpdateProgress through its doOnDispose.
                    circle2LineListener?.run { if (!this.isDisposed) dispose() }
                    line2Circle()
                }

            })
        }
    }

    /**
     * Non-null only while the circle2Line timer is pending. onNext clears it once the transition
     * finishes.
     */
    internal var circle2LineListener: Disposable? = null
    
    /**
     * Non-null only while the line2Circle timer is pending. animSend's start disposes it.
     */
    internal var line2CircleListener: Disposable? = null

    private lateinit var activity: AppCompatActivity

    /**
     * On the first call after reset(), it only clears firstTimeStart. Otherwise it plays the
     * circle-to-line frame animation at wrap-content width, then after DURATION lets onNext resize
     * the bar again.
     */
    internal fun circle2Line() {

        /**
         * 第一次开启录音动画不执行进度条动画
         */
        if (firstTimeStart) {
            firstTimeStart = false
            canUpdateProgress = true
            return
        }

        progress.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)

        progress.setImageResource(R.drawable.anim_circle2line)

        // The drawable set above must be an AnimationDrawable, or this cast throws.
        val anim = progress.drawable as AnimationDrawable
        anim.start()


        Observable.timer(DURATION, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose {
                // Runs only when animCancel disposes the timer before it fires, which stops the
                // pending send transition.
                canUpdateProgress = false
                animSend.cancel()
            }
            .subscribe(object : Observer<Long> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {
                    circle2LineListener = d
                }

                override fun onNext(t: Long) {

                    canUpdateProgress = true

                    circle2LineListener = null

                    // When the recording has already reached its limit, onNext will not run again,
                    // so the bar is set to full width here.
                    if (isTimeUp) {
                        progress.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    }
                }

                override fun onError(e: Throwable) {
                }
            })
    }

    internal fun line2Circle() {
        // Plays the line-to-circle frames while fading the bar out over DURATION. The timer marks
        // the window during which animSend may interrupt it.
        progress.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        progress.setImageResource(R.drawable.anim_line2circle)
        val anim = progress.drawable as AnimationDrawable
        anim.start()

        ObjectAnimator.ofFloat(progress, "alpha", 1f, 0f).run {
            this.setDuration(DURATION)
            this.start()
        }

        Observable.timer(DURATION, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnDispose {
                // Runs only if animSend starts before the timer fires, and it stops the cancel
                // animation halfway.
                animCancel.cancel()
            }
            .subscribe(object : Observer<Long> {
                override fun onComplete() {
                }

                override fun onSubscribe(d: Disposable) {
                    line2CircleListener = d
                }

                override fun onNext(t: Long) {
                    line2CircleListener = null
                }

                override fun onError(e: Throwable) {
                }

            })
    }

    // 第一次开启录音
    internal var firstTimeStart = false

    // 是否允许根据录制时长更新进度条
    var canUpdateProgress = false

    /** 是否到达时长 */
    var isTimeUp = false

    /**
     * Delegates with null attributes, so the layout is inflated and the listener is set up the
     * same way.
     */
    constructor(context: Context) : this(context, null)
}
