/*
 * Picks a concrete encoder from encodeType, currently AMR only, and forwards write and flush to
 * it, so callers use one type whatever the format.
 */
package com.velrito.thirdparty.voice.recorder.encode

import java.io.FileOutputStream
import java.io.IOException

class EncodeThreadFactory(encodeType: Int, os: FileOutputStream, bufferSize: Int) : DataEncodeThread(os, bufferSize) {
    private lateinit var encode: DataEncodeThread

    companion object{
        const val ENCODE_TYPE_AMR = 0
    }

    /**
     * The inner encoder gets the same stream and writes its header on construction, so building
     * this object already writes to os.
     */
    init {
        when(encodeType){
            ENCODE_TYPE_AMR -> {
                encode = AmrEncodeThread(os, bufferSize)
            }
        }
    }

    override fun flush(outBuffer: ByteArray) {
        encode.flush(outBuffer)
    }

    @Throws(IOException::class)
    override fun write(buffer: ByteArray) {
        encode.write(buffer)
    }
}
