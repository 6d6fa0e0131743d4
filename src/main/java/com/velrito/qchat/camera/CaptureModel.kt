/*
 * Holds one captured bitmap, a video flag and an optional file.
 */
package com.velrito.qchat.camera

import android.graphics.Bitmap

import java.io.File

data class CaptureModel(
        var bitmap: Bitmap,
        var video: Boolean = false,
        var file: File? = null
)
