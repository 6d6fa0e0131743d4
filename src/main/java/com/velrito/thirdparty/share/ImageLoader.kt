/*
 * Blocking Glide helpers that fetch an image source string either as a cached file or as a bitmap.
 */
package com.velrito.thirdparty.share

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide

import java.io.File
import java.util.concurrent.ExecutionException

object ImageLoader {
    /**
     * get() blocks until Glide finishes, so call this from a background thread. Interruption
     * throws InterruptedException, and a failed load surfaces as ExecutionException.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun downloadingImageFile(context: Context, data: String): File = Glide.with(context).asFile().load(data).submit().get()

    /**
     * Requests an 80 by 80 pixel target, which keeps the returned bitmap small.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    internal fun downloadingImageBitmap(context: Context, data: String): Bitmap = Glide.with(context).asBitmap().load(data).submit(80, 80).get()
}
