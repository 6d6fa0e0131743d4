/*
 * A custom View that draws a voice button and, while the button holder's status is 3, a frequency
 * curve over it. It turns touches into listener callbacks and recorder calls: ACTION_DOWN records
 * which button was hit, and ACTION_UP acts on that button according to the holder's current
 * status. It also relays the recorder manager's callbacks to the listener and the drawing holders.
 * Audio data is handled on the UI thread, where it sets the curve's volume, triggers a redraw and
 * stops recording once the duration limit is reached. Both holders share the padded content rect,
 * and it is recomputed on every size change.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.velrito.qchat.R
import com.velrito.thirdparty.voice.AudioRecordAndRecognitionManager
import org.jetbrains.anko.runOnUiThread

class VoiceLayout
/**
 * Generates the (Context), (Context, AttributeSet) and (Context, AttributeSet, Int) constructors,
 * so the view can be inflated from XML as well as built in code.
 */
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null,
            defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {
    private var mFrequencyCurveHolder: FrequencyCurveHolder = FrequencyCurveHolder(context)
    // The content area inside the padding. onSizeChanged rewrites it and hands it to both holders,
    // so they lay out against the same bounds.
    private val rect = Rect()
    // 3 表示没有点中任何按钮
    private var buttonType = 3
    // Divisor that scales the mean squared sample in calculateRealVolume down to a curve height.
    private val MAX_VOLUME = 2000

    private lateinit var mVoiceButtonHolder: VoiceButtonHolder

    init {
        // All attributes are read before recycle() below, because the TypedArray must not be used
        // after it is recycled.
        val array = context.obtainStyledAttributes(attrs, R.styleable.VoiceLayout, defStyleAttr, 0)
        val isEnabled = array.getBoolean(R.styleable.VoiceLayout_enablePress, true)
        val backgroundDrawable = array.getDrawable(R.styleable.VoiceLayout_backgroundDrawable)

        val centerDrawable = array.getDrawable(R.styleable.VoiceLayout_voiceCenterDrawable)
        val countdownDrawable = array.getDrawable(R.styleable.VoiceLayout_voiceCountdownDrawable)
        val countdownLeftDrawable = array.getDrawable(R.styleable.VoiceLayout_voiceCountdownLeftDrawable)
        val countdownRightDrawable = array.getDrawable(R.styleable.VoiceLayout_voiceCountdownRightDrawable)

        val isShowLeft = array.getBoolean(R.styleable.VoiceLayout_showLeft, false)
        val isShowRight = array.getBoolean(R.styleable.VoiceLayout_showRight, false)
        val isPreparatoryAnimation = array.getBoolean(R.styleable.VoiceLayout_preparatoryAnimation, false)
        array.recycle()
        // Only four values go through the holder's constructor; the side drawables and flags are
        // assigned as properties right after it.
        mVoiceButtonHolder = VoiceButtonHolder(context,
                isEnabled,
                centerDrawable,
                countdownDrawable,
                backgroundDrawable)
        mVoiceButtonHolder.isShowLeft = isShowLeft
        mVoiceButtonHolder.isShowRight = isShowRight
        mVoiceButtonHolder.voiceLeftDrawable = countdownLeftDrawable
        mVoiceButtonHolder.voiceRightDrawable = countdownRightDrawable
        mVoiceButtonHolder.isPreparatoryAnimation = isPreparatoryAnimation
        // Only requestRecording is forwarded. Recording is therefore stopped only by the touch
        // handlers, by stopRecord/cancelRecord, or by the limit check in audioRecordData.
        mVoiceButtonHolder.setListener(object : VoiceButtonHolder.VoiceButtonListener {
            override fun requestRecording() {
                listener?.requestRecording()
            }

            override fun recordStop() {
                // The end of the countdown animation does not stop the manager: animation time need
                // not be real time, so the recording keeps its own limit (audioRecordData).
            }

            override fun recordCancel() {
            }
        })
        // Runs last in init, because the manager's callbacks use mVoiceButtonHolder, which is
        // assigned above.
        initAudioRecordLameManager()
    }

    // The same value limits the recording: audioRecordData stops once getProgress() reaches
    // duration * 1000, e.g. duration 60 stops at progress 60000.
    fun setDuration(duration: Long) {
        mVoiceButtonHolder.duration = duration
    }

    fun setListener(listener: OnVLListener) {
        this.listener = listener
    }

    // This initializer runs after the init block and sets the field to null, so a listener can
    // only be attached through setListener after construction.
    private var listener: OnVLListener? = null

    // sendRecord is the only member without a body; every other callback defaults to doing
    // nothing.
    interface OnVLListener {

        fun sendRecord(recognitionText: String, voiceFilePath: String)
        fun clockLeft(): Unit {}
        fun clockRight(): Unit {}
        fun clockCenter(): Unit {}
        fun clockFinish(): Unit {}
        fun clockReRecording(): Unit {}
        fun clockCancel(): Unit {}
        fun reRecording(): Unit {}
        fun requestRecording(): Unit {}
        fun audioRecordData(audioData: ByteArray, readSize: Int): Unit {}
        fun recognitionData(text: String, isFinal: Boolean): Unit {}
        fun recognitionDataFail(errorString: String, errorCode: Int): Unit {}
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Example: w=300, h=200 and 10px padding on all sides give the rect (10, 10, 290, 190).
        rect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        mVoiceButtonHolder.onSizeChanged(rect)
        mFrequencyCurveHolder.onSizeChanged(rect)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        mVoiceButtonHolder.onDraw(canvas)
        if (mVoiceButtonHolder.status == 3) {
            mFrequencyCurveHolder.onDraw(canvas)
        }
    }

    fun setShowLeft(isShowStartLeft: Boolean) {
        mVoiceButtonHolder.isShowLeft = isShowStartLeft
        invalidate()
    }

    fun setShowRight(isShowRight: Boolean) {
        mVoiceButtonHolder.isShowRight = isShowRight
        invalidate()
    }

    fun startRecordAnimation() {
        mVoiceButtonHolder.startRecordAnimation(this)
    }

    // Returning true on ACTION_DOWN only when a button was hit is what lets this view receive the
    // rest of the gesture, including ACTION_UP. A miss returns false, so ACTION_UP never arrives
    // for that gesture.
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                buttonType = mVoiceButtonHolder.getButtonType(event.x, event.y)
                return buttonType != 3
            }
            MotionEvent.ACTION_UP -> {
                // Uses the button captured on ACTION_DOWN rather than the lift position, so the
                // finger can move off the button and it still fires.
                if (buttonType != 3) {
                    var status = mVoiceButtonHolder.status
                    when (status) {
                        // In status 0, button 1 maps to clockLeft, 2 to clockRight and 0 to
                        // clockCenter; the recorder is not touched.
                        0 -> {
                            when (buttonType) {
                                1 -> listener?.clockLeft()
                                2 -> listener?.clockRight()
                                0 -> listener?.clockCenter()
                            }
                        }
                        3, 5 -> {
                            // A center press in status 5 requests re-recording. In status 3 a
                            // center press does nothing, and in both statuses only buttons 2
                            // (send) and 1 (cancel) act on the recorder.
                            if (mVoiceButtonHolder.status == 5 && buttonType == 0) {
                                listener?.reRecording()
                            } else {
                                when (buttonType) {
                                    2 -> {
                                        mVoiceButtonHolder.cancelCountDownAnimation()
                                        audioRecordLameManager.sendRecord()
                                        listener?.clockFinish()
                                    }
                                    1 -> {
                                        mVoiceButtonHolder.cancelCountDownAnimation()
                                        listener?.clockCancel()
                                        audioRecordLameManager.cancelRecord()
                                    }
                                }
                            }

                        }
                        // Status 7 handles buttons 2 and 1 like statuses 3 and 5, but a center
                        // press calls clockReRecording instead of reRecording.
                        7 -> {
                            when (buttonType) {
                                0 -> listener?.clockReRecording()
                                2 -> {
                                    mVoiceButtonHolder.cancelCountDownAnimation()
                                    audioRecordLameManager.sendRecord()
                                    listener?.clockFinish()
                                }
                                1 -> {
                                    listener?.clockCancel()
                                    mVoiceButtonHolder.cancelCountDownAnimation()
                                    audioRecordLameManager.cancelRecord()
                                }
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }
        // Reached for every action except ACTION_DOWN, so the default View handling still runs
        // after ACTION_UP.
        return super.onTouchEvent(event)
    }

    // The countdown animation and curve do not start here; they start when the manager calls
    // audioRecordStart.
    fun startRecord(saveFile: String) {
        audioRecordLameManager.startRecord(saveFile)
    }

    fun cancelRecord() {
        audioRecordLameManager.cancelRecord()
    }

    private fun initAudioRecordLameManager() {
        audioRecordLameManager = AudioRecordAndRecognitionManager(context)
        audioRecordLameManager.listener = object : AudioRecordAndRecognitionManager.OnAudioRecordAndRecognitionListener {
            override fun sendRecord(recognitionText: String, voiceFilePath: String) {
                super.sendRecord(recognitionText, voiceFilePath)
                listener?.sendRecord(recognitionText, voiceFilePath)
            }

            override fun recognitionData(text: String, isFinal: Boolean) {
                listener?.recognitionData(text, isFinal)
            }

            override fun recognitionDataFail(errorString: String, errorCode: Int) {
                listener?.recognitionDataFail(errorString, errorCode)
                // The holder is told about the failure and the view redrawn, so the button
                // reflects it; the listener is notified first.
                mVoiceButtonHolder.recordFail()
                invalidate()
            }

            override fun audioRecordData(audioData: ByteArray, readSize: Int) {
                // The work is posted to the UI thread, so the volume update, the listener call,
                // invalidate and stopRecord run there whatever thread the manager calls from.
                context.runOnUiThread {
                    calculateRealVolume(audioData, readSize)
                    listener?.audioRecordData(audioData, readSize)
                    invalidate()
                    // The recording stops once it has lasted the countdown's duration.
                    if (audioRecordLameManager.getProgress() >= mVoiceButtonHolder.duration * 1000) stopRecord()
                }
            }

            override fun audioRecordStart() {
                context.runOnUiThread {
                    // Inside Anko's runOnUiThread lambda the receiver is the Context, so the view
                    // has to be named explicitly.
                    mVoiceButtonHolder.startCountDownAnimation(this@VoiceLayout)
                    mFrequencyCurveHolder.start()
                }
            }
        }
    }

    /**
     * 计算音量
     *
     * @param buffer  buffer
     * @param readSize readSize
     */
    fun calculateRealVolume(buffer: ByteArray, readSize: Int) {
        // Sums the squares of the first readSize signed bytes and divides by readSize. Each square
        // lies between 0 and 16384, so the mean does too; readSize 0 gives 0.
        var sum = 0.0
        for (i in 0..readSize - 1) {
            sum += buffer[i] * buffer[i] // 平方后求和
        }
        val amplitude = if (readSize > 0) sum / readSize else 0.0
        // Example: bytes [10, -10, 20, -20] give a mean of 250. With measuredHeight 400, the
        // integer division gives 20, and 20 * 250 / 2000 = 2.5. Any height under 20 always yields
        // volume 0.
        mFrequencyCurveHolder.setVolume((measuredHeight / 20) * amplitude.toFloat() / MAX_VOLUME.toFloat())
    }

    fun stopRecord() {
        // The countdown is cancelled before the manager stops. The limit check in audioRecordData
        // also reaches this method.
        mVoiceButtonHolder.cancelCountDownAnimation()
        audioRecordLameManager.stopRecord()
    }

    fun getAudioRecordTime(): Long = audioRecordLameManager.getAudioRecordTime()

    // Assigned by initAudioRecordLameManager during init, so it is set before any public method
    // can run.
    private lateinit var audioRecordLameManager: AudioRecordAndRecognitionManager
}
