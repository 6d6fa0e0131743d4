/*
 * Shows a full-screen dialog that records a voice reply, displays the live speech-recognition text
 * and delivers the audio file and text to other screens over EventBus. When the view is created, a
 * blurred snapshot of the activity becomes the backdrop and one shared ValueAnimator slides the
 * card in. When the card is fully in place, permissions are requested and recording starts through
 * AudioRecordAndRecognitionManager. That manager's callbacks move `status` from NONE to START,
 * then START_AND_HAS_TEXT, then STOP, and each step changes the video, button and timer. Tapping
 * the button or dragging the card far enough upward calls the manager's `sendRecord`. Its
 * `sendRecord` callback checks the duration and text, posts an event chosen by `type`, and closes
 * the dialog through `onBackPressed`, which plays the same animator in reverse and then dismisses.
 */
package com.velrito.qchat.voice.ui

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.CardView
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.requireView
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.common.tempPathForExt
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.util.RenderScriptBlurHelper
import com.velrito.qchat.common.util.getDataFormatS
import com.velrito.qchat.common.widget.ProgressAvatarImageView
import com.velrito.qchat.voice.model.VoiceModel
import com.velrito.thirdparty.voice.AudioRecordAndRecognitionManager
import com.tbruyelle.rxpermissions2.RxPermissions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert

/**
 * The fragment registers itself as the manager's listener in onViewCreated. UI work in most
 * callbacks goes through runOnUiThread, and `onBackPressed` and `onDestroy` detach the listener so
 * no further callbacks reach this fragment.
 */
class VoiceReplyDialog : DialogFragment(),
        AudioRecordAndRecognitionManager.OnAudioRecordAndRecognitionListener {

    private lateinit var rxPermissions: RxPermissions
    private lateinit var audioRecordLameManager: AudioRecordAndRecognitionManager
    private var avatarUrl: String? = null
    private var title: String? = null
    /**
     * Chooses which event `sendRecord` posts. It stays TYPE_CHAT when the arguments or saved state
     * lack the key.
     */
    private var type = TYPE_CHAT
    /**
     * Stays empty when the fragment comes from the `newInstance` overload without a session id. It
     * is only forwarded inside VoiceModel for the four TYPE_SEND_* types.
     */
    private var sessionId = ""
    /**
     * Unblurred copy of the activity window, used as the dialog window background. It stays null
     * if there is no activity or no drawing cache.
     */
    private var bitmap: Bitmap? = null
    private var blurBitmap: Bitmap? = null

    companion object {

        /**
         * Recording state. Clicks on the button act only in START_AND_HAS_TEXT (send) or STOP
         * (re-record). A drag starts only in those same two states.
         */
        private const val STATUS_NONE = 0
        private const val STATUS_START = 1
        private const val STATUS_START_AND_HAS_TEXT = 2
        private const val STATUS_STOP = 3


        private const val KEY_AVATAR_URL = "avatar_url"
        private const val KEY_NAME = "name"
        private const val KEY_TYPE = "type"
        private const val KEY_SESSION_ID = "sessionId"
        private const val KEY_DURATION = "duration"


        /**
         * TYPE_CHAT and TYPE_MOMENT post an Event holding the file, text and duration. The other
         * four types post a VoiceModel that also carries sessionId and type.
         */
        const val TYPE_CHAT = 0
        const val TYPE_MOMENT = 1
        const val TYPE_SEND_CHAT = 2
        const val TYPE_SEND_CIRCLE = 3
        const val TYPE_SEND_CHAT_TO_GLOBAL_SEARCH = 4
        const val TYPE_SEND_CIRCLE_TO_GLOBAL_SEARCH = 5

        /**
         * `duration` is in seconds. The countdown multiplies it by 1000, so the default 30 allows
         * 30000 ms of recording.
         */
        fun newInstance(
                avatarUrl: String?,
                name: String,
                type: Int,
                duration: Long = 30) = VoiceReplyDialog().apply {
            val args = Bundle()
            args.putString(KEY_AVATAR_URL, avatarUrl)
            args.putString(KEY_NAME, name)
            args.putInt(KEY_TYPE, type)
            args.putLong(KEY_DURATION, duration)
            arguments = args
        }

        fun newInstance(
                avatarUrl: String?,
                name: String,
                type: Int,
                sessionId: String,
                duration: Long = 30) = VoiceReplyDialog().apply {
            val args = Bundle()
            args.putString(KEY_AVATAR_URL, avatarUrl)
            args.putString(KEY_NAME, name)
            args.putInt(KEY_TYPE, type)
            args.putString(KEY_SESSION_ID, sessionId)
            args.putLong(KEY_DURATION, duration)
            arguments = args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.VoiceReplyDialog)
        rxPermissions = RxPermissions(this)
        // Saved state wins over the arguments. Each read falls back to the field's current default
        // when its key is missing.
        if (savedInstanceState != null) {
            avatarUrl = savedInstanceState.getString(KEY_AVATAR_URL)
            title = savedInstanceState.getString(KEY_NAME)
            type = savedInstanceState.getInt(KEY_TYPE, type)
            sessionId = savedInstanceState.getString(KEY_SESSION_ID, sessionId)
            maxRecordTime = savedInstanceState.getLong(KEY_DURATION, maxRecordTime)
        } else {
            avatarUrl = arguments?.getString(KEY_AVATAR_URL)
            title = arguments?.getString(KEY_NAME)
            // The `!!` means the fragment must be built through `newInstance`. Without arguments,
            // onCreate throws.
            type = arguments!!.getInt(KEY_TYPE, type)
            // The default-taking getString returns the current empty sessionId when the key was
            // never put, which is the case for the first factory.
            sessionId = arguments!!.getString(KEY_SESSION_ID, sessionId)
            maxRecordTime = arguments!!.getLong(KEY_DURATION, maxRecordTime)
        }
    }

    /**
     * Writes the same five keys that onCreate reads back in its savedInstanceState branch.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_AVATAR_URL, avatarUrl)
        outState.putString(KEY_NAME, title)
        outState.putInt(KEY_TYPE, type)
        outState.putString(KEY_SESSION_ID, sessionId)
        outState.putLong(KEY_DURATION, maxRecordTime)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.dialog_voice_reply, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs before the enter animation so the blurred backdrop is already set on the first
        // frame.
        initBackground()

        // Posting delays the start until the root view is attached and laid out. The update
        // listener added below is registered before this runnable runs, so every frame reaches
        // changeAnimEnter.
        requireView().findViewById<ConstraintLayout>(R.id.root).post {
            animEnterOrExit.setFloatValues(0f, 1f)
            animEnterOrExit.start()
        }

        // The hint stays hidden until changeAnimEnter reaches progress 1. It then fades in and
        // fades out again 2 s later.
        requireView().findViewById<LinearLayout>(R.id.voice_reply_dialog_hint).alpha = 0f

        animEnterOrExit.addUpdateListener {
            changeAnimEnter(it.animatedValue as Float)
        }

        requireView().findViewById<ProgressAvatarImageView>(R.id.avatar).loadForAvatar(avatarUrl)
        requireView().findViewById<TextView>(R.id.name).text = title

        // A new manager is made for each view. Its listener is cleared again in onBackPressed and
        // onDestroy.
        audioRecordLameManager = AudioRecordAndRecognitionManager(requireContext())
        audioRecordLameManager.listener = this

        initVideo()

        //点击发送或重新录制
        requireView().findViewById<AppCompatImageView>(R.id.btn).setOnClickListener {
            // Clicks in STATUS_NONE or STATUS_START fall through the `when` and do nothing.
            when {
                status == STATUS_STOP -> reRecording()
                status == STATUS_START_AND_HAS_TEXT -> audioRecordLameManager.sendRecord()
            }
        }

        //点击关闭弹窗
        requireView().findViewById<ImageView>(R.id.close).setOnClickListener {
            onBackPressed()
        }

        //点击识别的内容可以直接修改内容
        requireView().findViewById<TextView>(R.id.voice_content).setOnClickListener {
            // Copies the recognized text into the editor and swaps visibility. Recording then
            // stops, so no more recognized text is appended. From then on `sendRecord` reads the
            // editor, because it checks the editor's visibility first.
            requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).setText(requireView().findViewById<TextView>(R.id.voice_content).text)
            requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.voice_content).visibility = View.INVISIBLE
            audioRecordLameManager.stopRecord()

            requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).showKeyboard()
        }

        requireView().findViewById<TextView>(R.id.voice_content).addTextChangedListener(object : SimpleTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // With no recognized text, the hint is shown large and black. Once text arrives,
                // it shrinks to 12sp grey.
                if (s == null || s.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.voice_hint).textSize = 16f
                    requireView().findViewById<TextView>(R.id.voice_hint).setTextColor(Color.parseColor("#000000"))
                } else {
                    requireView().findViewById<TextView>(R.id.voice_hint).textSize = 12f
                    requireView().findViewById<TextView>(R.id.voice_hint).setTextColor(Color.parseColor("#989898"))
                }
            }
        })
    }

    /**
     * Turns on the decor view's drawing cache, copies it into a new RGB_565 bitmap and turns the
     * cache off again. The bitmap is used as-is for the window background. It is also blurred with
     * radius 25 at scale 0.3 and put on shade_blur.
     */
    private fun initBackground() {
        activity?.run {
            //获取当前activity的顶级view
            val view = window.decorView
            //获取当前activity的快照
            view.isDrawingCacheEnabled = true
            bitmap = view.drawingCache?.copy(Bitmap.Config.RGB_565, false)
            //关闭快照
            view.isDrawingCacheEnabled = false
        }
        if (enterOrExitCountDownDisposable != null && !enterOrExitCountDownDisposable!!.isDisposed) {
            enterOrExitCountDownDisposable?.dispose()
            enterOrExitCountDownDisposable = null
        }
        if (bitmap != null) {
            dialog?.window?.setBackgroundDrawable(BitmapDrawable(resources, bitmap))
            blurBitmap = RenderScriptBlurHelper.doBlur(bitmap!!, 25, false, 0.3f)
        }
        if (blurBitmap != null)
            requireView().findViewById<View>(R.id.shade_blur).background = BitmapDrawable(resources, blurBitmap)
    }

    /**
     * One 500 ms animator serves the enter animation, the snap after a drag and the exit. Each use
     * swaps in its own update listener. onBackPressed also overwrites the duration for good.
     */
    private val animEnterOrExit = ValueAnimator().setDuration(500)
    /**
     * 0 means the card is off screen and 1 means it is fully shown. onBackPressed uses this as the
     * start value of the exit and to scale its duration.
     */
    private var enterOrExitProgress = 0f

    /**
     * For progress 0.5, the tint alpha is (255*0.5*2/3) = 85, the blur layer alpha is 0.9 and
     * translationY is -height*(0.5-1) = +0.5*height. The card rises from below and rests at 0 when
     * progress is 1.
     */
    private fun changeAnimEnter(progress: Float) {
        enterOrExitProgress = progress
        //动画
        val colorFrom = ContextCompat.getColor(requireContext(), R.color.yellow)
        val color = Color.argb((255 * progress * 2 / 3).toInt(), Color.red(colorFrom), Color.green(colorFrom), Color.blue(colorFrom))
        requireView().findViewById<View>(R.id.shade_blur).alpha = 0.8f + 0.2f * progress//进行px模糊
        requireView().findViewById<View>(R.id.shade_color).setBackgroundColor(color)
        val v = -DeviceUtils.height * (progress - 1)
        requireView().findViewById<CardView>(R.id.cardView).translationY=v
        requireView().findViewById<LinearLayout>(R.id.voice_reply_dialog_hint).translationY = v

        // Only the final frame of the enter animation reaches 1. That frame starts the background
        // video, asks for permissions, which leads to recording, and fades the hint in.
        if (progress >= 1f) {
            requireView().findViewById<ImageView>(R.id.video_bg).setImageDrawable(null)
            requireView().findViewById<ImageView>(R.id.video_bg).visibility = View.VISIBLE
            requireView().findViewById<VideoView>(R.id.video).visibility = View.VISIBLE
            requireView().findViewById<VideoView>(R.id.video).start()
            launchStartRecord()

            ObjectAnimator.ofFloat(requireView().findViewById<LinearLayout>(R.id.voice_reply_dialog_hint), "alpha", 0f, 1f)
                    .setDuration(100).start()
            requireView().findViewById<LinearLayout>(R.id.voice_reply_dialog_hint).postDelayed({
                // Looks the hint up again through the nullable `view`, so the delayed fade-out
                // does nothing if the fragment's view is gone after 2 s.
                val hint = view?.findViewById<LinearLayout>(R.id.voice_reply_dialog_hint) ?: return@postDelayed
                ObjectAnimator.ofFloat(hint, "alpha", 1f, 0f)
                        .setDuration(100).start()
            }, 2000L)
        }
    }

    /**
     * Uses the same tint and blur formula as changeAnimEnter, but with the opposite sign on the
     * translation. For progress 0.5, the card sits at -0.5*height, so lower progress moves it up
     * and off the top.
     */
    private fun changeAnimExit(progress: Float) {
        enterOrExitProgress = progress
        //动画
        val colorFrom = ContextCompat.getColor(requireContext(), R.color.yellow)
        val color = Color.argb((255 * progress * 2 / 3).toInt(), Color.red(colorFrom), Color.green(colorFrom), Color.blue(colorFrom))
        requireView().findViewById<View>(R.id.shade_blur).alpha = 0.8f + 0.2f * progress//进行px模糊
        requireView().findViewById<View>(R.id.shade_color).setBackgroundColor(color)
        val v = DeviceUtils.height * (progress - 1)
        requireView().findViewById<CardView>(R.id.cardView).translationY = v
        requireView().findViewById<LinearLayout>(R.id.voice_reply_dialog_hint).translationY = v
    }

    private fun initVideo() {
        // The info listener is only attached once a video is prepared. Each video URI set later
        // prepares again and reattaches it.
        requireView().findViewById<VideoView>(R.id.video).setOnPreparedListener {
            it.setOnInfoListener({ mediaPlayer, what, extra ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    // The placeholder image is hidden only when real frames start rendering. This
                    // avoids a blank frame between setting the URI and the first frame.
                    requireView().findViewById<ImageView>(R.id.video_bg).visibility = View.GONE
                }
                // Runs for every info event, not only for the rendering start. It keeps looping on
                // and restarts playback, and returning true marks the event as handled.
                it.isLooping = true
                requireView().findViewById<VideoView>(R.id.video).start()
                true
            }) // OnInfoListener
        }
    }

    override fun onResume() {
        super.onResume()

        if (!isResumed) return

        // Back presses are handled on the key-down event: onBackPressed plays the exit and returns
        // true to consume it. The matching UP event returns false.
        dialog!!.setOnKeyListener (DialogInterface.OnKeyListener{ _: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.action != KeyEvent.ACTION_UP)
                    return@OnKeyListener onBackPressed()
            }
            false
        })

        requireView().findViewById<ConstraintLayout>(R.id.content_layout).setOnTouchListener(object : View.OnTouchListener {
            private var downTime = 0L//按下时间
            var downY = 0f//按下时的Y轴坐标
            var downTranslationY = 0f//按下时translation快照
            var upMoveProgress = 1f//抬起或离开时动画的进度

            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                //当动画退出还在执行时，不响应
                val action = event?.action
                if (action == MotionEvent.ACTION_DOWN) {
                    // Returning false on DOWN refuses the gesture while any animation runs or
                    // before any text has been recognized.
                    if (animEnterOrExit.isStarted || (status == STATUS_NONE || status == STATUS_START))
                        return false
                    // The start Y and the card's current translation are stored so that each move
                    // sets an absolute position and not a running sum.
                    downY = event.rawY
                    upMoveProgress = 1f
                    downTranslationY = requireView().findViewById<CardView>(R.id.cardView).translationY
                    downTime = System.currentTimeMillis()
                    return true
                } else if (action == MotionEvent.ACTION_MOVE) {
                    //根据移动的距离而改变背景的透明度
                    var tY = event.rawY - downY + downTranslationY
                    val h = DeviceUtils.height.toFloat()
                    if (-tY > h) {
                        //不小于0 不大于屏幕高度
                        tY = -h
                    } else if (-tY < 0) {
                        tY = 0f
                    }
                    requireView().findViewById<CardView>(R.id.cardView).translationY = tY
                    var pg = (tY / h) + 1
                    if (pg > 1) {
                        pg = 1f
                    } else if (pg < 0) {
                        pg = 0f
                    }

                    upMoveProgress = pg
                    changeAnimExit(pg)
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // The record is sent if the card was dragged at least 40% of the screen
                    // (progress ≤ 0.6), or at least 20% (progress ≤ 0.8) within 200 ms as a flick.
                    // At progress 0.7, a release after 150 ms sends and one after 300 ms snaps
                    // back to 1.
                    if (upMoveProgress <= 0.6f || (upMoveProgress <= 0.8f && System.currentTimeMillis() - downTime < 200)) {
                        // The manager answers through the sendRecord callback below, which posts
                        // the event and calls onBackPressed.
                        audioRecordLameManager.sendRecord()

                        animEnterOrExit.removeAllUpdateListeners()
                        animEnterOrExit.addUpdateListener {
                            changeAnimExit(it.animatedValue as Float)
                        }
                        animEnterOrExit.setFloatValues(upMoveProgress, 0f)
                        //hide
                        animEnterOrExit.start()
                    } else {
                        animEnterOrExit.removeAllUpdateListeners()
                        animEnterOrExit.addUpdateListener {
                            changeAnimExit(it.animatedValue as Float)
                        }
                        animEnterOrExit.setFloatValues(upMoveProgress, 1f)
                        //show
                        animEnterOrExit.start()
                    }
                }
                return false
            }
        })
    }

    /**
     * The exit duration is scaled by how far the card is shown. At progress 0.4 it lasts 200 ms,
     * and a card already off screen exits in 0 ms. Recording is stopped before the listener is
     * detached. The end listener dismisses the dialog once the animation finishes. Returning true
     * lets the key listener consume the back key.
     */
    private fun onBackPressed(): Boolean {
        animEnterOrExit.duration = (enterOrExitProgress * 500).toLong()
        if (animEnterOrExit.isStarted)
            animEnterOrExit.cancel()
        animEnterOrExit.removeAllUpdateListeners()
        if (audioRecordLameManager.isRecoder())
            audioRecordLameManager.stopRecord()
        audioRecordLameManager.listener = null
        animEnterOrExit.addUpdateListener {
            changeAnimExit(it.animatedValue as Float)
        }
        animEnterOrExit.setFloatValues(enterOrExitProgress, 0f)
        //hide
        animEnterOrExit.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                dismiss()
            }
        })
        animEnterOrExit.start()
        return true
    }

    override fun onStop() {
        super.onStop()
        // The VideoView is hidden when the fragment stops and is shown again only by the next
        // enter animation.
        if (requireView().findViewById<VideoView>(R.id.video).visibility == View.VISIBLE) {
            requireView().findViewById<VideoView>(R.id.video).visibility = View.GONE
        }
    }


    override fun onDestroy() {
        // Stops the 50 ms countdown so its subscriber no longer calls requireView after the
        // fragment is gone.
        if (recordingCountDownDisposable != null && !recordingCountDownDisposable!!.isDisposed) {
            recordingCountDownDisposable?.dispose()
            recordingCountDownDisposable = null
        }

        if (enterOrExitCountDownDisposable != null && !enterOrExitCountDownDisposable!!.isDisposed) {
            enterOrExitCountDownDisposable?.dispose()
            recordingCountDownDisposable = null
        }
        // The isInitialized check covers a fragment destroyed before onViewCreated created the
        // manager.
        if (::audioRecordLameManager.isInitialized) {
            audioRecordLameManager.listener = null
            if (audioRecordLameManager.isRecoder())
                audioRecordLameManager.stopRecord()
        }
        mHandler.removeCallbacks(null)
        super.onDestroy()
    }

    /**
     * Storage and audio permissions are requested together, and `granted` is true only if every
     * one is granted. On refusal, a non-cancelable alert is shown whose only button runs the exit
     * animation. This is called at the end of the enter animation and again after re-record is
     * confirmed.
     */
    @SuppressLint("CheckResult")
    fun launchStartRecord() {
        rxPermissions
                .request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO)
                .subscribe { granted ->
                    if (granted) {
                        start()
                    } else {
                        val alertBuilder = context?.alert("请打开录音权限", "提示") {
                            positiveButton("确定") {
                                onBackPressed()
                            }
                        }
                        alertBuilder?.isCancelable = false
                        alertBuilder?.show()
                    }
                }
    }

    private fun start() {
        // Records into a temporary path with the "amr" extension. The manager reports progress
        // through audioRecordStart and the later callbacks.
        audioRecordLameManager.startRecord(tempPathForExt("amr"))
    }

    private var recordingCountDownDisposable: Disposable? = null
    private var enterOrExitCountDownDisposable: Disposable? = null

    private var status = STATUS_NONE //默认为空

    private val mHandler = Handler()

    /**
     * Maximum recording length in seconds. onCreate replaces it from the arguments or saved state.
     */
    private var maxRecordTime = 30L

    /**
     * 重新录制
     */
    private fun reRecording() {
        // Asks for confirmation before re-recording. Confirming goes through the permission
        // request again, and audioRecordStart then clears the earlier text and resets the timer.
        val dialog = NormalDialog()
        dialog.backgroundColor = R.color.color_transparent_yellow
        dialog.okText = "确定"
        dialog.cancelText = "取消"
        dialog.titleText = "友情提醒"
        dialog.contentText = "确定重新录制语音吗？将覆盖之前所录制的内容哦"
        dialog.okEvent = {
            launchStartRecord()
        }
        dialog.show(activity!!.supportFragmentManager, "")
    }


    override fun cancelRecord() {
        super.cancelRecord()
    }

    /**
     * Prefers the edited text when the editor is showing. On the UI thread, a missing file path is
     * ignored. A recording under 1000 ms, or one with empty text, shows a toast and closes without
     * posting. Any other recording is posted by type and then closes.
     */
    override fun sendRecord(recognitionText: String, voiceFilePath: String) {
        var text = recognitionText
        if (requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).visibility == View.VISIBLE) {
            text = requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).text.toString()
        }
        activity?.runOnUiThread {
            if (TextUtils.isEmpty(voiceFilePath)) return@runOnUiThread
            if (audioRecordLameManager.getAudioRecordTime() < 1000) {
                //小于1秒
                QChatToast.getInstance().show(R.string.error_audio_record_time_is_short)
                onBackPressed()
                return@runOnUiThread
            }
            if (TextUtils.isEmpty(text)) {
                QChatToast.getInstance().show(getString(R.string.can_not_send_sounr_no_text))
                onBackPressed()
                return@runOnUiThread
            }
            when (type) {
                // The last Event argument is the recording length from the manager, the same value
                // that was checked against 1000 ms above.
                TYPE_CHAT -> EventBus.getDefault().post(Event("prepare_send_audio_message", File(voiceFilePath), text, audioRecordLameManager.getAudioRecordTime()))
                TYPE_MOMENT -> EventBus.getDefault().post(Event("prepare_publish_audio_moment", File(voiceFilePath), text, audioRecordLameManager.getAudioRecordTime()))
                TYPE_SEND_CHAT, TYPE_SEND_CIRCLE, TYPE_SEND_CHAT_TO_GLOBAL_SEARCH, TYPE_SEND_CIRCLE_TO_GLOBAL_SEARCH -> EventBus.getDefault().post(Event("prepare_send_audio_message_and_return_chat_session_id", VoiceModel(File(voiceFilePath), text, audioRecordLameManager.getAudioRecordTime(), sessionId, type)))
            }
            onBackPressed()
        }
    }

    override fun recognitionDataFail(errorString: String, errorCode: Int) {
        // Recognition failure ends the recording and shows the manager's error message as a toast.
        audioRecordLameManager.stopRecord()
        activity?.run {
            Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show()
        }
    }

    override fun recognitionEndVoiceRecognition() {
        super.recognitionEndVoiceRecognition()
        // Recording stops as soon as recognition reports its end.
        audioRecordLameManager.stopRecord()
    }

    override fun recognitionData(text: String, b: Boolean) {
        // Recognized pieces are appended, so the view builds up the whole utterance.
        // audioRecordStart clears it for each new recording.
        requireView().findViewById<TextView>(R.id.voice_content).text = requireView().findViewById<TextView>(R.id.voice_content).text.toString() + text

        if (audioRecordLameManager.isRecoder()) {
            activity?.runOnUiThread {
                // Only the first piece of text while recording moves START to START_AND_HAS_TEXT.
                // That step swaps in the "has text" video and enables the send button and the
                // drag.
                if (status == STATUS_START) {
                    status = STATUS_START_AND_HAS_TEXT
                    requireView().findViewById<VideoView>(R.id.video).setVideoURI(Uri.parse("android.resource://${requireContext().packageName}/${R.raw.bg_voice_has_text}"))
                }
            }
        }
    }

    override fun audioRecordStart() {
        // The status is set before the UI work is posted, so a tap arriving first already sees
        // STATUS_START and is ignored.
        status = STATUS_START
        activity?.runOnUiThread {
            requireView().findViewById<VideoView>(R.id.video).setVideoURI(Uri.parse("android.resource://${requireContext().packageName}/${R.raw.bg_voice_no_text}"))
            requireView().findViewById<VideoView>(R.id.video).start()
            requireView().findViewById<AppCompatImageView>(R.id.btn).setImageResource(R.drawable.svg_voice_reply_send2)
            requireView().findViewById<TextView>(R.id.voice_content).text = ""
            requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).setText("")
            requireView().findViewById<AppCompatEditText>(R.id.et_voice_content).visibility = View.INVISIBLE
            requireView().findViewById<TextView>(R.id.voice_content).visibility = View.VISIBLE

            // Any countdown left from an earlier recording is disposed of, so only one timer
            // drives the clock and the avatar ring.
            if (recordingCountDownDisposable != null && !recordingCountDownDisposable!!.isDisposed) {
                recordingCountDownDisposable?.dispose()
                recordingCountDownDisposable = null
            }

            // Emits values 0 to N every 50 ms, where N = maxRecordTime*1000/50. For 30 s there are
            // 601 values. Value 300 sets progress to 15000/30000 = 0.5, and value 600 reaches
            // 30000 ms, which stops the recording and clears the ring.
            recordingCountDownDisposable = Observable.intervalRange(0, maxRecordTime * 1000 / 50 + 1, 0, 50, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        requireView().findViewById<TextView>(R.id.time).text = (it * 50).getDataFormatS()
                        if (it * 50 >= maxRecordTime * 1000) {
                            audioRecordLameManager.stopRecord()
                            requireView().findViewById<ProgressAvatarImageView>(R.id.avatar).setProgress(0f)
                        } else {
                            requireView().findViewById<ProgressAvatarImageView>(R.id.avatar).setProgress((it * 50f) / (maxRecordTime * 1000f))
                        }
                    }
        }
    }

    override fun audioRecordFinish(filePath: String) {
        // STATUS_STOP turns the button into re-record and keeps the drag-to-send gesture
        // available.
        status = STATUS_STOP
        activity?.run {
            runOnUiThread {
                requireView().findViewById<AppCompatImageView>(R.id.btn).setImageResource(R.drawable.svg_voice_reply_microphone)
                // The countdown is disposed of here as well, so a recording stopped early does not
                // keep updating the clock.
                if (recordingCountDownDisposable != null && !recordingCountDownDisposable!!.isDisposed) {
                    recordingCountDownDisposable?.dispose()
                    recordingCountDownDisposable = null
                }

                requireView().findViewById<ProgressAvatarImageView>(R.id.avatar).setProgress(0f)

                requireView().findViewById<VideoView>(R.id.video).stopPlayback()
                requireView().findViewById<ImageView>(R.id.video_bg).visibility = View.VISIBLE
                // A static microphone image replaces the stopped video, and the button shakes to
                // point at re-recording.
                requireView().findViewById<ImageView>(R.id.video_bg).setImageResource(R.mipmap.ic_bg_voice_reply_microphone)
                //麦克风抖动动画
                requireView().findViewById<AppCompatImageView>(R.id.btn).startAnimation(AnimationUtils.loadAnimation(this, R.anim.dithering))
            }
        }
    }

    /**
     * Raw audio buffers are ignored. Only the start, finish, recognition and send callbacks drive
     * this dialog.
     */
    override fun audioRecordData(audioData: ByteArray, readSize: Int) {
    }

}
