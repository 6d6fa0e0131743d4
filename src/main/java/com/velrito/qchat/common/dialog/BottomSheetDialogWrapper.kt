/*
 * Wraps a support-library BottomSheetDialog built either from a titled selector layout filled with
 * strings or from any given layout resource, and shows it over a blurred image of the host screen.
 * After construction, show() first displays the dialog and gives it a color background. It then
 * swaps in the blurred screenshot when the context is an Activity, and finally makes the status
 * bar transparent.
 */
package com.velrito.qchat.common.dialog

import android.app.Activity
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.support.annotation.LayoutRes
import android.support.design.widget.BottomSheetDialog
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.blur
import com.velrito.qchat.common.getBitmap

/**
 * 底部弹窗
 */

class BottomSheetDialogWrapper {

    val dialog: BottomSheetDialog

    val context: Context

    constructor(
        context: Context,
        title: String,
        items: List<String>,
        icons: IntArray? = null
    ) {
        this.context = context
        dialog = BottomSheetDialog(context)
        dialog.setContentView(R.layout.dialog_bottom_sheet_selector)

        val adapter = DialogItemAdapter()

        // Every view lookup uses a safe call, so if the layout lacks one of these views, that step
        // is skipped silently.
        dialog.findViewById<TextView>(R.id.title)?.text = title

        dialog.findViewById<ImageView>(R.id.dismiss)?.setOnClickListener {
            dialog.dismiss()
        }

        dialog.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            layoutManager = LinearLayoutManager(context)
            this.adapter = adapter
        }
        // Rows appear in the same order as the given list.
        adapter.addAll(items)
    }

    constructor(
        context: Context,
        @LayoutRes resId: Int
    ) {
        this.context = context
        dialog = BottomSheetDialog(context)
        dialog.setContentView(resId)
    }

    fun show() {
        dialog.show()
        // The color background is set first so that a non-Activity context still gets a
        // background; for an Activity, the next call replaces it.
        dialog.window.setBackgroundDrawableResource(R.color.dialog_background)
        blur(context)
        dialog.window.setStatusBarColor(ContextCompat.getColor(context, R.color.transparent))
    }

    /**
     * Does nothing when the context is not an Activity, such as an application context, so the
     * color background set in show() stays.
     */
    private fun blur(context: Context) {
        (context as? Activity)?.let {
            // The capture is the activity's own decor view, so the dialog's separate window is not
            // part of the image.
            val screenShot = it.window.decorView.getBitmap()
            val blurredBitmap = screenShot.blur(context)
            val drawable = BitmapDrawable(it.resources, blurredBitmap)
            dialog.window.setBackgroundDrawable(drawable)
        }
    }
}
