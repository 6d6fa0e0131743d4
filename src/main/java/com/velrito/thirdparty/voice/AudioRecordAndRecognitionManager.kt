/*
 * Runs one recording both into a file and into speech recognition, and reports its course to a
 * single OnAudioRecordAndRecognitionListener. The class listens to both sides: recorder callbacks
 * pass the PCM data on to the recognizer, and recognizer callbacks collect the text. The order
 * field, set by cancelRecord or sendRecord, decides how a session ends once recording and
 * recognition have stopped: the file is deleted and the cancel is reported, or the text and path
 * are sent. Call startRecord first, then cancelRecord or sendRecord; the start and finish
 * timestamps give the duration.
 */
package com.velrito.thirdparty.voice

import android.content.Context
import com.velrito.thirdparty.voice.recorder.VoiceRecorder
import java.io.File

/**
 * 功能描述:语音录音识别
 */
class AudioRecordAndRecognitionManager(private var context: Context) : VoiceRecognitionManage.OnVoiceRecognitionListener,
        VoiceRecorder.VoiceRecorderListener {

    companion object {
        /**
         * When recognition ends, NONE only reports the end, CANCEL deletes the file and reports
         * the cancel, and SEND delivers the text with the path.
         */
        const val ORDER_NONE = 0
        const val ORDER_CANCEL = 1
        const val ORDER_SEND = 2
    }

    private var recorder: VoiceRecorder = VoiceRecorder()

    var listener: OnAudioRecordAndRecognitionListener? = null

    private val voiceRecognitionHolder: VoiceRecognitionManage

    /**
     * Holds one ORDER_ value; startRecord resets it to ORDER_NONE, and endVoiceRecognition and
     * onFinish read it.
     */
    private var order = 0

    //识别文字结果
    private var recognitionText = ""
    //录音文件目录
    var voiceFilePath = ""
    //录音开始时间
    private var startAudioRecordTime: Long = 0L
    //录音结束时间
    private var endAudioRecordTime: Long = 0L

    init {
        // The static setup runs again on every construction, before the recognizer instance is
        // built.
        VoiceRecognitionManage.createUtility(context)
        voiceRecognitionHolder = VoiceRecognitionManage(context, this)

        recorder.setVoiceListener(this)
    }

    override fun start() {
        // getProgress measures from this moment.
        startAudioRecordTime = System.currentTimeMillis()
        listener?.audioRecordStart()
        voiceRecognitionHolder.startWriteAudio()
    }

    override fun clean() {

    }

    override fun startSuccess() {
        recognitionText = ""
    }

    override fun startFail(error: Int) {

    }

    override fun endVoiceRecognition() {
        when (order) {
            ORDER_CANCEL -> {
                // The result of the delete is ignored, so the cancel is reported even when no file
                // was removed.
                File(voiceFilePath).delete()
                listener?.cancelRecord()
            }
            ORDER_SEND -> {
                listener?.sendRecord(recognitionText, voiceFilePath)
            }
            else -> {
                listener?.recognitionEndVoiceRecognition()
            }
        }
    }

    override fun initSuccess() {

    }

    override fun initFail(error: Int) {

    }

    override fun data(audioData: ByteArray, readSize: Int) {
        listener?.audioRecordData(audioData, readSize)
        // Only the first readSize bytes are copied, so a stale tail in a reused buffer never
        // reaches the recognizer; e.g. a 4096-byte buffer with readSize 1280 passes 1280 bytes on.
        // Reads of zero or less skip recognition, but the listener still gets the call.
        if (readSize > 0) voiceRecognitionHolder.writeAudio(audioData.copyOf(readSize), 0)

    }

    override fun changeData(text: String, b: Boolean) {
        // Fragments are joined in the order they arrive; startRecord and startSuccess clear the
        // total.
        recognitionText += text
        listener?.recognitionData(text, b)
    }

    override fun getDataFail(errorString: String, errorCode: Int) {
        listener?.recognitionDataFail(errorString, errorCode)
    }

    override fun updateLexiconFail(error: Int) {

    }

    override fun onFinish(filePath: String) {
        // getAudioRecordTime is only meaningful after this point; e.g. start at 1000 and finish at
        // 4500 give 3500 ms.
        endAudioRecordTime = System.currentTimeMillis()
        voiceFilePath = filePath
        voiceRecognitionHolder.stop()
        // While recognition is still listening, the final result arrives later through
        // endVoiceRecognition; otherwise the send or cancel happens here straight away.
        if (voiceRecognitionHolder.isListening()) {
            listener?.audioRecordFinish(filePath)
        } else if (order == ORDER_CANCEL) {
            endVoiceRecognition()
        } else {
            // ORDER_NONE also lands here, so a recording ended directly through stopRecord is sent
            // when recognition has already stopped.
            listener?.sendRecord(recognitionText, voiceFilePath)
        }
    }

    /**
     * 取消录音, 内部会删除掉录音文件voiceFilePath
     */
    fun cancelRecord() {
        // If the recorder is still running, the file is deleted later through onFinish or
        // endVoiceRecognition; if it has stopped, the listener is only told and nothing is deleted
        // here.
        if (!voiceRecognitionHolder.isListening()) {
            if (isRecoder()) {
                order = ORDER_CANCEL
                stopRecord()
            } else {
                listener?.cancelRecord()
            }
        } else {
            order = ORDER_CANCEL
            if (isRecoder()) {
                stopRecord()
            } else {
                listener?.cancelRecord()
            }
        }
    }

    /**
     * 发送消息，一般不能监听这个，内部会调用listener.sendRecord(recognitionText, voiceFilePath)方法
     */
    fun sendRecord() {
        // With recognition stopped, order is left unchanged and onFinish sends straight away;
        // while it is listening, ORDER_SEND makes endVoiceRecognition send instead.
        if (!voiceRecognitionHolder.isListening()) {
            if (isRecoder()) {
                stopRecord()
            } else {
                listener?.sendRecord(recognitionText, voiceFilePath)
            }
        } else {
            order = ORDER_SEND
            if (isRecoder()) {
                stopRecord()
            } else {
                listener?.sendRecord(recognitionText, voiceFilePath)
            }
        }
    }

    fun startRecord(saveFile: String) {
        recognitionText = ""
        // A leftover file at saveFile is deleted only while voiceFilePath is still empty, that is,
        // before any earlier recording on this instance.
        if (!(voiceFilePath.isNotEmpty())) {
            val file = File(saveFile)
            if (file.isFile) {
                file.delete()
            }
        }

        voiceFilePath = saveFile
        order = ORDER_NONE
        recorder.startRecording(File(saveFile))
    }

    fun stopRecord() {
        recorder.stopRecording()
    }

    fun isRecoder() = recorder.isRecoder()

    /**
     * Milliseconds since start(); meaningful only while recording.
     */
    fun getProgress() = System.currentTimeMillis() - startAudioRecordTime

    fun getAudioRecordTime() = endAudioRecordTime - startAudioRecordTime

    /**
     * Only audioRecordData and recognitionData must be implemented; every other callback has an
     * empty default.
     */
    interface OnAudioRecordAndRecognitionListener {
        //录音开始
        fun audioRecordStart() {}

        //录音数据，这里需要自己接收
        fun audioRecordData(audioData: ByteArray, readSize: Int)

        //录音结束这个方法不能监听，因为内部会调用sendRecord(recognitionText, voiceFilePath)方法
        fun audioRecordFinish(filePath: String) {}

        //语音识别数据
        fun recognitionData(text: String, b: Boolean)

        //取消录音
        fun cancelRecord() {}

        //录音完成，同步识别完成
        fun recognitionEndVoiceRecognition() {}

        //发送录音
        fun sendRecord(recognitionText: String, voiceFilePath: String) {}

        //语音识别异常
        fun recognitionDataFail(errorString: String, errorCode: Int) {}
    }

}
