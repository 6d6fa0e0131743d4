/*
 * Captures the activity's top content view through its drawing cache, shrinks it to 40 percent,
 * blurs it and keeps the result in the shared bitmap field. That bitmap stays alive across
 * activities until release() recycles it.
 */
package com.velrito.qchat.common.util

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.velrito.qchat.common.blur

object BlurActivityHelper {

  var bitmap: Bitmap? = null

  fun blurPreviousActivity(activity: Activity) {
    (activity.findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0)?.isDrawingCacheEnabled = true
    val bitmap = (activity.findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0)?.drawingCache

    if (bitmap != null) {
      // Downscale before blurring to keep it cheap
      val scaledBitmap = Bitmap.createScaledBitmap(
          bitmap, Math.round(bitmap.width * 0.4).toInt(), Math.round(bitmap.height * 0.4).toInt(),
          false)

      bitmap.recycle()

      this.bitmap = scaledBitmap.blur(activity)
    }

    (activity.findViewById<View>(Window.ID_ANDROID_CONTENT) as? ViewGroup)?.getChildAt(0)?.isDrawingCacheEnabled = false
  }

  fun release() {
    // Only a bitmap that is still live gets recycled and cleared, so a second release call does
    // nothing.
    if (bitmap?.isRecycled == false) {
      bitmap?.recycle()
      bitmap = null
    }
  }

}
