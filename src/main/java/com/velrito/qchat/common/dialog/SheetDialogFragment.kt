/*
 * DialogFragment with two private helpers that style its dialog window. One sets a blurred
 * screenshot of the host activity as the background. The other sets a color background and a
 * transparent status bar. onCreate only defers to the superclass.
 */
package com.velrito.qchat.common.dialog

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import com.velrito.qchat.R
import com.velrito.qchat.common.blur
import com.velrito.qchat.common.getBitmap

/**
 * 底部弹窗
 */

class SheetDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Does nothing while the fragment has no activity, and relies on the fragment's dialog already
     * having been created.
     */
    private fun blur(context: Context) {
        activity?.let {
            val screenShot = it.window.decorView.getBitmap()
            val blurredBitmap = screenShot.blur(context)
            val drawable = BitmapDrawable(it.resources, blurredBitmap)
            dialog.window.setBackgroundDrawable(drawable)
        }
    }

    /**
     * Does nothing when the fragment is detached and context is null.
     */
    private fun bgColor() {
        // 可设置不同的背景色（blur模糊背景假装处理）
        context?.let {
            dialog.window.setBackgroundDrawableResource(R.color.dialog_background)
            dialog.window.statusBarColor = ContextCompat.getColor(it, R.color.transparent)
        }
    }
}
