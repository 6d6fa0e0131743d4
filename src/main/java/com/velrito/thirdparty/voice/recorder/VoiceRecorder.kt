/*
 * Captures microphone PCM with AudioRecord in a loop on one background thread. Each buffer goes to
 * the listener and, if non-empty, to a DataEncodeThread that writes to the chosen file.
 * startRecording creates the recorder, file stream and encode thread lazily. stopRecording only
 * clears a flag. The loop then ends and stopAudioRecord releases the recorder, sends what=1 to the
 * encoder's handler, joins it and closes the stream. Because the recorder is set to null, the next
 * startRecording builds a fresh recorder, stream and encoder for the new file.
 */
package com.velrito.thirdparty.voice.recorder

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Message
import com.velrito.thirdparty.voice.recorder.encode.DataEncodeThread
import com.velrito.thirdparty.voice.recorder.encode.EncodeThreadFactory
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class VoiceRecorder(
        private val samplingRate: Int = DEFAULT_SAMPLING_RATE,
        private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO,
        private val audioFormat: PCMFormat = PCMFormat.PCM_16BIT) {

    companion object {
        var DEFAULT_SAMPLING_RATE = 16000
            private set
        private var FRAME_COUNT = 160
        private const val BIT_RATE = 32
        private const val MAX_VOLUME = 2000
    }

    private var voiceListener: VoiceRecorderListener? = null
    private lateinit var voiceFile: File
    private var bufferSize: Int = 0
    private var encodeThread: DataEncodeThread? = null
    private var audioRecord: AudioRecord? = null
    /**
     * Written on the caller's thread and read by the capture loop on the executor thread, so it
     * has to be volatile.
     */
    @Volatile
    private var isRecording: Boolean = false
    /**
     * Unlike isRecording, this stays true until the capture loop has actually exited.
     */
    private var isRecoder: Boolean = false
    private var os: FileOutputStream? = null
    private lateinit var mPCMBuffer: ByteArray
    /**
     * A single worker, so a new capture loop cannot run until the previous one and its cleanup
     * have finished.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(1)


    fun setVoiceListener(voiceListener: VoiceRecorderListener) {
        this.voiceListener = voiceListener
    }

    fun startRecording(voiceFile: File) {
        if (isRecording) return
        // Must be set before initAudioRecorder, because createDataEncodeThread opens this file.
        this.voiceFile = voiceFile
        if (audioRecord == null) {
            initAudioRecorder()
        }
        audioRecord!!.startRecording()
        isRecording = true
        isRecoder = true
        executor.execute {
            voiceListener?.start()
            while (isRecording) {
                // read returns a byte count, or a negative AudioRecord error code. The listener
                // sees either value, but only positive counts reach the encoder.
                val readSize = audioRecord?.read(mPCMBuffer, 0, bufferSize)
                voiceListener?.data(mPCMBuffer, readSize!!)

                if (readSize!! > 0) {
                    encodeThread?.addChangeBuffer(mPCMBuffer, readSize)
                }
            }
            isRecoder = false
            stopAudioRecord()
        }
    }

    fun stopRecording() {
        isRecording = false
    }
    fun isRecoder() = isRecoder

    private fun stopAudioRecord() {
        try {
            voiceListener?.onFinish(voiceFile.path)
            audioRecord?.stop()
            audioRecord?.release()
            audioRecord = null

            //close encode
            val msg = Message.obtain(encodeThread?.handler, 1)
            msg.sendToTarget()
            encodeThread?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        } finally {
            try {
                os?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    private fun initAudioRecorder() {
        createAudioRecord()
    }

    private fun createAudioRecord() {
        // The smallest buffer the device accepts for this rate, channel and encoding. It also sets
        // the size of each read.
        bufferSize = AudioRecord.getMinBufferSize(
                samplingRate, channelConfig, audioFormat.audioFormat)

        audioRecord = AudioRecord(MediaRecorder.AudioSource.MIC,
                samplingRate, channelConfig, audioFormat.audioFormat,
                bufferSize)

        mPCMBuffer = ByteArray(bufferSize)

        createDataEncodeThread()

        // Position callbacks run on the encoder's handler thread. With FRAME_COUNT 160 at 16000
        // Hz, they fire every 10 ms of audio.
        audioRecord!!.setRecordPositionUpdateListener(encodeThread, encodeThread!!.handler)
        audioRecord!!.positionNotificationPeriod = FRAME_COUNT
    }

    private fun createDataEncodeThread() {
        os = FileOutputStream(voiceFile)
        encodeThread = EncodeThreadFactory(0, os!!, bufferSize) as DataEncodeThread
        encodeThread!!.start()
    }


    interface VoiceRecorderListener {
        fun start()
        fun data(audioData: ByteArray, readSize: Int)
        fun onFinish(filePath: String)
    }
}
