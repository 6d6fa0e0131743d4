/*
 * Wraps another request body so each chunk written to the network reports how many bytes have been
 * sent and the total length. Content type and length come from the wrapped body. writeTo sends the
 * wrapped body's output through a counting ForwardingSink that calls the callback after each
 * write.
 */
package com.velrito.qchat.network.upload

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink
import java.io.IOException

class ProgressRequestBody constructor(
    private val requestBody: RequestBody,
    private val requestProgress: (writtenSize: Long, totalSize: Long) -> Unit
) : RequestBody() {

    private var bufferedSink: BufferedSink? = null

    override fun contentType(): MediaType? {
        return requestBody.contentType()
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        // A fresh buffered sink is created on each writeTo, so a later writeTo writes to the sink
        // passed in.
        bufferedSink = Okio.buffer(progressSink(sink))
        // The flush pushes out bytes still held in the buffer, so the last chunks reach the real
        // sink and are counted; a flush failure is logged and rethrown so the HTTP call still
        // fails.
        bufferedSink?.let { requestBody.writeTo(it) }
        try {
            bufferedSink?.flush()
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }
    }

    override fun contentLength(): Long {
        return requestBody.contentLength()
    }

    private fun progressSink(sink: Sink): Sink {
        return object : ForwardingSink(sink) {

            /**
             * Both counters belong to one sink object, so every writeTo starts counting from zero.
             */
            var contentLength = 0L
            var totalBytesWrite = 0L

            @Throws(IOException::class)
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                totalBytesWrite += byteCount
                // This reads the wrapped body's length on the first write and keeps it for later
                // writes.
                if (contentLength == 0L) contentLength = contentLength()
                // Writes of 8192 and then 4096 bytes report totals of 8192 and 12288.
                requestProgress(totalBytesWrite, contentLength)
            }
        }
    }
}
