/*
 * Encodes 16-bit PCM chunks into AMR-NB through a MediaCodec encoder and writes the encoded frames
 * to the output stream. Construction starts the codec and writes the header before any audio. Each
 * write queues one chunk, first dropping samples when the recorder's rate differs from 8000, then
 * writes whatever output is ready. The codec and its buffer info are shared by dequeueInput and
 * drainOutput, and output is drained while waiting for input so the codec can free buffers. flush
 * must be the last call, since it stops and releases the codec.
 */
package com.velrito.thirdparty.voice.recorder.encode

import android.media.MediaCodec
import android.media.MediaFormat

import com.velrito.thirdparty.voice.recorder.VoiceRecorder

import java.io.FileOutputStream
import java.io.IOException

class AmrEncodeThread(os: FileOutputStream, bufferSize: Int) : DataEncodeThread(os, bufferSize) {

    private lateinit var mediaEncode: MediaCodec
    private lateinit var encodeBufferInfo: MediaCodec.BufferInfo

    //因为使用得mediaCodec是amr，所以需要在头部添加#!AMR\n
    companion object{
        val header = byteArrayOf(35, 33, 65, 77, 82, 10)
        const val DEFAULT_SAMPLING_RATE = 8000
    }

    /**
     * init runs after the superclass constructor, so os and bufferSize are set here, and the
     * header reaches the stream before any frame drainOutput writes.
     */
    init {
        initMediaCode()
        os.write(AmrEncodeThread.header)
    }

    private fun initMediaCode() {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AMR_NB, DEFAULT_SAMPLING_RATE, 16)
        format.setInteger(MediaFormat.KEY_BIT_RATE, 7950)
        //设置input数据长度
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize * 2)
        //创建mediaCodec
        try {
            mediaEncode = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AMR_NB)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        mediaEncode.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        mediaEncode.start()
        encodeBufferInfo = MediaCodec.BufferInfo()//用于描述编码得到的byte[]数据的相关信息
    }

    override fun flush(outBuffer: ByteArray) {
        try {
            // End of stream is sent as an empty input buffer carrying the flag; the loop drains
            // until that flag comes back on an output buffer, so every pending frame is written
            // before the codec stops.
            mediaEncode.queueInputBuffer(dequeueInput(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            while (!drainOutput()) {
            }
        } finally {
            mediaEncode.stop()
            mediaEncode.release()
        }
    }

    /** Waits for a free input buffer, writing out encoded data meanwhile so the codec can free one. */
    private fun dequeueInput(): Int {
        // A timeout of 0 returns at once, and a negative index means no input buffer is free, so
        // the loop retries with a drain between tries instead of blocking.
        var inputIndex = mediaEncode.dequeueInputBuffer(0)
        while (inputIndex < 0) {
            drainOutput()
            inputIndex = mediaEncode.dequeueInputBuffer(0)
        }
        return inputIndex
    }

    /**
     * Writes every output buffer that is ready now; encoded data not yet ready is written on a
     * later call. Returns true once the end-of-stream buffer has been written.
     */
    private fun drainOutput(): Boolean {
        var outputIndex = mediaEncode.dequeueOutputBuffer(encodeBufferInfo, 0)
        while (outputIndex >= 0) {
            val outputByteBuffer = mediaEncode.getOutputBuffer(outputIndex)!!
            //设置从哪里开始读数据(读出来的数据才是有效的数据)
            outputByteBuffer.position(encodeBufferInfo.offset)
            outputByteBuffer.limit(encodeBufferInfo.offset + encodeBufferInfo.size)
            val data = ByteArray(encodeBufferInfo.size)
            outputByteBuffer.get(data, 0, data.size)
            os.write(data, 0, data.size)
            mediaEncode.releaseOutputBuffer(outputIndex, false)
            // The flag is tested after the write, so the bytes of the final buffer are still
            // written.
            if (encodeBufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                return true
            }
            outputIndex = mediaEncode.dequeueOutputBuffer(encodeBufferInfo, 0)
        }
        return false
    }

    @Throws(IOException::class)
    override fun write(buffer: ByteArray) {
        var bufferTmp = buffer
        // The ratio is integer division; a recorder rate of 16000 gives 2, keeping every second
        // sample.
        if (DEFAULT_SAMPLING_RATE != VoiceRecorder.DEFAULT_SAMPLING_RATE) {
            //采样频率是8000 需要降低采样频率
            //可能不太适合做降低采样频率的功能，现在是隔点采取音频
            bufferTmp = reduceSamplingRate(bufferTmp, VoiceRecorder.DEFAULT_SAMPLING_RATE / DEFAULT_SAMPLING_RATE)
        }
        //拿到输入缓冲区,用于传送数据进行编码,发送给mediaEncode
        val inputIndex = dequeueInput()
        val inputBuffer = mediaEncode.getInputBuffer(inputIndex)
        inputBuffer!!.clear()
        inputBuffer.limit(bufferTmp.size)
        inputBuffer.put(bufferTmp)
        // Every chunk is queued with presentation time 0.
        mediaEncode.queueInputBuffer(inputIndex, 0, bufferTmp.size, 0, 0)

        //存放目标文件的数据
        drainOutput()
    }

    /**
     * Treats the input as 2-byte samples and keeps whole samples dv, 2dv and so on, counting from
     * 1; with dv 2 and 8 bytes (samples 0 to 3) it keeps samples 1 and 3. A trailing odd byte is
     * ignored, and dv 1 keeps every sample.
     */
    private fun reduceSamplingRate(chunkAudio: ByteArray, dv: Int): ByteArray {
        val stringBuilder = ArrayList<Byte>()
        var i = 0
        var count = 0
        while (i < chunkAudio.size / 2) {
            count++;
            if (count == dv) {
                count = 0;
                stringBuilder.add(chunkAudio[i * 2]);
                stringBuilder.add(chunkAudio[i * 2 + 1]);
            }
            i++
        }
        return stringBuilder.toByteArray();
    }
}
