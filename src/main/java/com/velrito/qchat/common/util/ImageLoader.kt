/*
 * Sends image loads through the generated GlideApp API, with overloads that differ in lifecycle
 * source (view.context or a given Context), target size, decode type and listener. Calls ending in
 * into() bind the result to a view, and submit() starts a background request. The downloading
 * methods block on get() for the result, so they must not run on the main thread.
 */
package com.velrito.qchat.common.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomViewTarget
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.qchat.common.impl.GlideApp
import java.io.File
import java.util.concurrent.ExecutionException

object ImageLoader {

  /**
   * The fixed 300x300 override keeps gallery thumbnails small whatever the source size.
   */
  fun loadImageForGallery(context: Context, view: ImageView, data: String) {
    GlideApp.with(context)
        .load(data)
        .override(300, 300)
        .into(view)
  }

  fun loadImage(view: ImageView, data: String) {
    GlideApp.with(view.context)
        .load(data)
        .into(view)
  }
  fun loadImage(view: ImageView, data: String, listener: RequestListener<Drawable>) {
    GlideApp.with(view.context)
        .load(data)
        .listener(listener)
        .into(view)
  }

  fun loadGifImage(view: ImageView, data: String) {
    GlideApp.with(view.context)
        .asGif()
        .load(data)
        .into(view)
  }

  fun loadImage(view: ImageView, context: Context, data: String) {
    GlideApp.with(context)
        .load(data)
        .into(view)
  }

  fun loadImageWithSize(view: ImageView, data: String, width: Int, height: Int) {
    GlideApp.with(view.context)
        .load(data)
        .override(width, height)
        .into(view)
  }

  fun loadImage(view: CustomViewTarget<SubsamplingScaleImageView, Drawable>, context: Context, data: String) {
    GlideApp.with(context)
        .load(data)
        .into(view)
  }

  /**
   * The result arrives only through the listener, since the returned future is dropped.
   */
  fun downloadImage(context: Context, url: String, listener: RequestListener<File>) {
    GlideApp.with(context)
        .asFile()
        .load(url)
        .listener(listener)
        .submit()
  }

  @Throws(InterruptedException::class, ExecutionException::class)
  fun downloadingImageFile(context: Context, data: String): File {
    return GlideApp.with(context)
        .asFile()
        .load(data)
        .submit()
        .get()
  }

  @Throws(InterruptedException::class, ExecutionException::class)
  fun downloadingImageBitmap(context: Context, data: String): Bitmap {
    return GlideApp.with(context)
        .asBitmap()
        .load(data)
        .override(80, 80)
        .submit()
        .get()
  }

  fun loadProfileAvatar(context: Context, imageView: ImageView, data: String) {
    val options = RequestOptions
        .bitmapTransform(RoundedCorners(180))
        .override(800, 800)

    GlideApp.with(context)
        .load(data)
        .apply(options)
        .into(imageView)
  }

  /**
   * Only the argument order sets this apart from the (listener, view, data) overload: this one
   * caps the size at 1024x1280, while that one loads at view size.
   */
  fun loadImage(view: ImageView, listener: RequestListener<Drawable>, data: String) {
    GlideApp.with(view.context)
        .asDrawable()
        .load(data)
        .override(1024, 1280)
        .listener(listener)
        .into(view)
  }

  fun loadImage(listener: RequestListener<Drawable>, view: ImageView, data: String) {
    GlideApp.with(view.context)
        .asDrawable()
        .load(data)
        .listener(listener)
        .into(view)
  }

  /**
   * There is no target view, so the drawable reaches the caller only through the listener.
   */
  fun loadImage(context: Context, listener: RequestListener<Drawable>, data: String) {
    GlideApp.with(context)
        .asDrawable()
        .load(data)
        .listener(listener)
        .submit()
  }

}
