package com.velrito.qchat.common

import android.os.Handler
import android.os.HandlerThread

/**
 * A serial background queue: every runnable runs on one HandlerThread, in the order posted, so
 * state touched only from the queue needs no locking.
 */
class DispatchQueue(name: String) {

    private val thread = HandlerThread(name).apply { start() }
    private val handler = Handler(thread.looper)

    /**
     * Runs runnable on the queue's thread after delayMs milliseconds (at once when 0).
     */
    fun postRunnable(runnable: Runnable, delayMs: Long = 0) {
        if (delayMs <= 0) {
            handler.post(runnable)
        } else {
            handler.postDelayed(runnable, delayMs)
        }
    }

    /**
     * Trailing-lambda form: postRunnable { ... }.
     */
    fun postRunnable(block: () -> Unit) {
        postRunnable(Runnable(block))
    }
}
