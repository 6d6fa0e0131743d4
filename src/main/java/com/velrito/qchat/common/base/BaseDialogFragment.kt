/*
 * Dialog fragment base that, once resumed, paints its window with a blurred capture of the owning
 * activity tinted by backgroundColor, or with the plain color when no activity is attached.
 * Setting backgroundColor redraws at once only while resumed; otherwise onResume applies it.
 * onResume also routes Back key events to onBackPressed, and show is skipped for a fragment
 * already added, visible or being removed.
 */
package com.velrito.qchat.common.base

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import com.velrito.qchat.R
import com.velrito.qchat.common.util.RenderScriptBlurHelper

abstract class BaseDialogFragment:DialogFragment(){

    protected var mOwnerActivity: Activity? = null

    /**
     * Holds a color resource id, used both as a window drawable resource and through
     * ContextCompat.getColor.
     */
    var backgroundColor: Int = R.color.color_transparent_yellow
        set(value) {
            field = value
            setBlur()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setDialogStyle()
    }

    protected open fun setDialogStyle() {
        setStyle(STYLE_NO_TITLE, R.style.TranslucentDialog)
    }

    private fun setBlur() {
        // Outside the resumed state nothing is drawn, and onResume calls this method again.
        if (!isResumed) {
            return
        }
        mOwnerActivity = activity
        if (mOwnerActivity == null) {
            dialog.window.setBackgroundDrawableResource(backgroundColor)
            dialog.window.statusBarColor = ContextCompat.getColor(context!!, R.color.transparent)
            return
        }
        // The drawing cache is on only long enough to read the decor view's bitmap, and is
        // switched off at the end.
        mOwnerActivity!!.window.decorView.isDrawingCacheEnabled = true
        //获取当前Activity的截图
        var bmp = activity!!.window.decorView.drawingCache
        if (bmp != null) {
            bmp = RenderScriptBlurHelper.doBlur(bmp, 25, false)
        }
        //修改状态栏的背景颜色
        dialog.window.statusBarColor = ContextCompat.getColor(context!!, backgroundColor)
        //修改Dialog的背景图
        dialog.window.setBackgroundDrawable(BitmapDrawable(resources, bmp))
        view!!.setBackgroundColor(ContextCompat.getColor(context!!, backgroundColor))
        mOwnerActivity!!.window.decorView.isDrawingCacheEnabled = false
    }

    override fun onResume() {
        super.onResume()
        setBlur()
        dialog.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Only non-up events are forwarded, so the up event of a press does not reach
                // onBackPressed as well; any other key returns false and is left to the dialog.
                if (event.action != KeyEvent.ACTION_UP)
                    return@OnKeyListener onBackPressed()
            }
            false
        })
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        if (!isAdded && !isVisible && !isRemoving) {
            super.show(manager, tag)
        }
    }

    protected open fun onBackPressed():Boolean{
        return false
    }
}
