/*
 * Recording view that owns an AudioRecordAndRecognitionManager and passes start, stop, send and
 * cancel calls through to it. It also turns each raw audio chunk into a loudness value that drives
 * a FrequencyCurveHolder, then redraws itself. Recognition, failure and send events from the
 * manager are re-posted to the UI thread and passed to recoderListener. The waveform's geometry
 * comes from onSizeChanged, and its time origin is set when the manager reports that recording
 * started.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.tempPathForExt
import com.velrito.thirdparty.voice.AudioRecordAndRecognitionManager

import org.jetbrains.anko.runOnUiThread

/**
 * 录音时显示声音波形的View
 */

class CustomizeRecorderView(context: Context, attrs: AttributeSet) : View(context, attrs) {
    /**
     * Gets recognition results, failures and send events on the UI thread; while it is null those
     * events are dropped.
     */
    var recoderListener: RecorderListener? = null
    private val audioRecordLameManager = AudioRecordAndRecognitionManager(context)
    private val rect = Rect()
    /**
     * Only a starting value: the first init block always replaces it with the styled color, or
     * white if none is set.
     */
    private var color: Int = ContextCompat.getColor(context, R.color.yellow)
    private var count: Int = 1
    private var centerYRatio: Float
    private var maxHeightRatio: Float
    /**
     * Divisor applied to the view height when loudness becomes amplitude; a larger value gives a
     * flatter wave.
     */
    private var Sensitive: Int

    /**
     * Must come before mFrequencyCurveHolder below, because Kotlin runs property initializers and
     * init blocks in source order and the holder is built from these attributes.
     */
    init {
        val array = context.obtainStyledAttributes(attrs, R.styleable.CustomizeRecorderView, 0, 0)
        color = array.getColor(R.styleable.CustomizeRecorderView_line_color,
            ContextCompat.getColor(context, R.color.white))
        count = array.getInteger(R.styleable.CustomizeRecorderView_line_count, 1)
        centerYRatio = array.getFloat(R.styleable.CustomizeRecorderView_center_y_ratio, 0.75f)
        maxHeightRatio = array.getFloat(R.styleable.CustomizeRecorderView_max_height_ratio, 0.25f)
        Sensitive = array.getInt(R.styleable.CustomizeRecorderView_sensitive, 10)
    }

    /**
     * Any line count other than 1 gives two paths with factors 1 and -1, so the wave is mirrored
     * about its center line; a count of 1 draws a single curve.
     */
    internal var mFrequencyCurveHolder: FrequencyCurveHolder = if (count != 1)
        FrequencyCurveHolder(context, color,
                             arrayOf(Path(), Path()), arrayOf(1f, -1f),
                             centerYRatio = centerYRatio,
                             maxHeightRatio = maxHeightRatio)
    else
        FrequencyCurveHolder(context, color, arrayOf(Path()), arrayOf(1f),
                             centerYRatio = centerYRatio,
                             maxHeightRatio = maxHeightRatio)

    val path: String
        get() = audioRecordLameManager.voiceFilePath

    fun stopRecord() {
        audioRecordLameManager.stopRecord()
    }

    fun sendRecord() {
        audioRecordLameManager.sendRecord()
    }

    fun getTime(): Long {
        return audioRecordLameManager.getAudioRecordTime()
    }

    fun startRecord() {
        // Records to whatever path tempPathForExt returns for the amr extension.
        audioRecordLameManager.startRecord(tempPathForExt("amr"))
    }

    fun cancelRecord() {
        audioRecordLameManager.cancelRecord()
    }

    fun isRecording(): Boolean {
        return audioRecordLameManager.isRecoder()
    }

    private val MAX_VOLUME = 2000
    /**
     * Uses only the first bufferReadResult bytes, each as a signed value, and takes their mean
     * square (no root). For example, bytes 10 and -10 with bufferReadResult 2 give v = 200 and
     * mean = 100; with measuredHeight 400 and Sensitive 10 the holder receives 40 * 100 / 2000 =
     * 2.0.
     */
    internal fun calculateRealVolume(buffer: ByteArray, bufferReadResult: Int) {
        var v = 0.0
        // 将 buffer 内容取出，进行平方和运算
        for (i in 0 until bufferReadResult) {
            v += (buffer[i].toInt() * buffer[i].toInt()).toDouble()
        }
        // 平方和除以数据总长度，得到音量大小
        val mean = if (bufferReadResult > 0) v / bufferReadResult else 0.0
        // measuredHeight / Sensitive is integer division, so a height of 405 with Sensitive 10
        // still gives 40.
        mFrequencyCurveHolder.setVolume((measuredHeight / Sensitive).toFloat() * mean.toFloat() / MAX_VOLUME)
        // Schedules onDraw so the holder's new volume and phase are painted.
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Hands the holder the content area inside the padding; the holder takes only its width
        // and height from it.
        rect.set(paddingLeft, paddingTop, w - paddingRight, h - paddingBottom)
        mFrequencyCurveHolder.onSizeChanged(rect)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        mFrequencyCurveHolder.onDraw(canvas!!)
    }

    /**
     * Runs after mFrequencyCurveHolder exists, which the callbacks use. Each callback that touches
     * the view or recoderListener is wrapped in runOnUiThread, so that work happens on the main
     * thread.
     */
    init {
        audioRecordLameManager.listener = object : AudioRecordAndRecognitionManager.OnAudioRecordAndRecognitionListener {

            override fun audioRecordData(audioData: ByteArray, readSize: Int) {
                context.runOnUiThread { calculateRealVolume(audioData, readSize) }
            }

            override fun recognitionData(text: String, b: Boolean) {
                // Empty recognition text is dropped and not forwarded.
                if (text.isNotEmpty()) {
                    context.runOnUiThread {
                        recoderListener?.onRecognitionData(text, b)
                    }
                }
            }

            override fun recognitionDataFail(errorString: String, errorCode: Int) {
                context.runOnUiThread {
                    recoderListener?.onRecognitionDataFail(errorString, errorCode)
                }
            }

            override fun audioRecordStart() {
                context.runOnUiThread {
                    // Sets the holder's time origin, so the wave's horizontal drift is measured
                    // from the start of recording.
                    mFrequencyCurveHolder.start()
                }
            }

            override fun sendRecord(recognitionText: String, voiceFilePath: String) {
                // Runs the interface's own sendRecord first, then passes the text and file path to
                // recoderListener.
                super.sendRecord(recognitionText, voiceFilePath)
                context.runOnUiThread {
                    recoderListener?.onSend(recognitionText, voiceFilePath)
                }
            }
        }
    }

    interface RecorderListener {
        fun onFinish(result: String)
        fun onRecognitionData(text: String, b: Boolean)
        fun onRecognitionDataFail(errorString: String, errorCode: Int)
        fun onSend(recognitionText: String, voiceFilePath: String)
    }
}
