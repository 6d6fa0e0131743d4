package com.velrito.qchat.common.util

import android.util.Log

/**
 * App logger over android.util.Log; the tag may be left out, as in L.d(msg = "...").
 */
object L {
    private const val TAG = "QChat"

    fun d(tag: String = TAG, msg: String) {
        Log.d(tag, msg)
    }

    fun i(tag: String = TAG, msg: String) {
        Log.i(tag, msg)
    }

    fun e(tag: String = TAG, msg: String) {
        Log.e(tag, msg)
    }
}
