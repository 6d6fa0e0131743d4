package com.velrito.thirdparty.voice.recorder.encode

import android.media.AudioRecord
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections

/**
 * Background thread that encodes recorded PCM into os. The recorder queues each chunk it reads
 * (addChangeBuffer); every periodic notification of the AudioRecord, delivered on this thread's
 * handler, encodes one queued chunk through write. Message 1 (MSG_STOP) on handler encodes what
 * is left, calls flush and ends the thread. Subclasses do the encoding.
 */
abstract class DataEncodeThread(protected val os: FileOutputStream, protected val bufferSize: Int) :
    HandlerThread("DataEncodeThread"), AudioRecord.OnRecordPositionUpdateListener {

    companion object {
        const val MSG_STOP = 1
    }

    private val chunks: MutableList<ByteArray> = Collections.synchronizedList(ArrayList<ByteArray>())

    /**
     * Set by start(); the recorder posts its notifications and the stop message here.
     */
    var handler: Handler? = null
        private set

    @Synchronized
    override fun start() {
        super.start()
        handler = StopHandler(looper, this)
    }

    /**
     * Queues a copy of the first readSize bytes of buffer, which the recorder reuses.
     */
    fun addChangeBuffer(buffer: ByteArray, readSize: Int) {
        chunks.add(buffer.copyOf(readSize))
    }

    override fun onMarkerReached(recorder: AudioRecord?) {
    }

    override fun onPeriodicNotification(recorder: AudioRecord?) {
        encodeNext()
    }

    /**
     * Ends the encoded stream; outBuffer is scratch space of bufferSize bytes.
     */
    abstract fun flush(outBuffer: ByteArray)

    /**
     * Encodes one chunk of PCM and writes the result to os.
     */
    @Throws(IOException::class)
    abstract fun write(buffer: ByteArray)

    private fun encodeNext(): Boolean {
        val chunk = synchronized(chunks) {
            if (chunks.isEmpty()) null else chunks.removeAt(0)
        } ?: return false
        try {
            write(chunk)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return true
    }

    private fun finish() {
        while (encodeNext()) {
        }
        flush(ByteArray(bufferSize))
        quit()
    }

    private class StopHandler(looper: Looper, private val thread: DataEncodeThread) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_STOP) {
                thread.finish()
            }
        }
    }
}
