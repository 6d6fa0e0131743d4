package com.velrito.qchat.common.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View

import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.manager.account.emojiManager

/**
 * 监听键盘高度回调
 */
class KeyboardListenerRootLinearLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var viewHeight = 0
    private var keyboardHeight = 0
    private val deviceHeight = DeviceUtils.getHeight()
    private val statusBarHeight = DeviceUtils.getStatusBarHeight(context)
    private val navigationBarHeight = DeviceUtils.getNavigationBarHeight(context)

    private var onKeyboardListener: OnKeyboardListener? = null
    var isShowKeyboard = false

    fun setOnKeybardListener(onKeyboardListener: OnKeyboardListener) {
        this.onKeyboardListener = onKeyboardListener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val viewHeight = View.MeasureSpec.getSize(heightMeasureSpec)

        if (this.viewHeight == 0) {
            // First measure compares against the full device height; a gap larger than status bar
            // plus navigation bar (e.g. 2000 - 1200 = 800 > 72 + 96) means the keyboard already
            // covers the view.
            if (deviceHeight - viewHeight > statusBarHeight + navigationBarHeight) {
                isShowKeyboard = true
                keyboardHeight = 0
                // On the first measure this.viewHeight is 0, so the height is taken from the gap
                // to the device height minus the status bar and navigation bar.
                showKeyboard(deviceHeight - viewHeight - statusBarHeight - navigationBarHeight)
            } else if (isShowKeyboard) {
                //如果上次判断是显示的 则当前隐藏
                isShowKeyboard = false
                keyboardHeight = 0
                onKeyboardListener?.hideKeyboard()
            }
        } else {
            // Shrinking height means the keyboard grew; once shown, smaller shrinks still report
            // the new height, the last one plus the shrink.
            if (this.viewHeight - viewHeight > 0) {
                //高度减少超过状态栏与导航栏之和时才认为键盘弹出
                if (this.viewHeight - viewHeight > statusBarHeight + navigationBarHeight) {
                    isShowKeyboard = true
                }
                if (isShowKeyboard) {
                    showKeyboard(this.viewHeight - viewHeight)
                }
            } else {
                // Growth beyond the bar sum hides the keyboard; smaller growth while shown reports
                // the last height less the growth.
                if (viewHeight - this.viewHeight > statusBarHeight + navigationBarHeight) {
                    isShowKeyboard = false
                    keyboardHeight = 0
                }

                if (isShowKeyboard) {
                    showKeyboard(this.viewHeight - viewHeight)
                } else {
                    onKeyboardListener?.hideKeyboard()
                }
            }
        }
        // Stored after the checks so the next measure compares against this one.
        this.viewHeight = viewHeight
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    private fun showKeyboard(difference: Int) {
        // A zero difference means the height did not change, so no callback is sent.
        if (difference != 0) {
            keyboardHeight += difference
            onKeyboardListener?.showKeyboard(keyboardHeight)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val diff = oldh - h

        // Only shrinking sizes are taken as a keyboard height; growth is ignored.
        if (diff > 0) {
            // keyboard is shown
            emojiManager.keyboardHeight = diff
        }
    }

    interface OnKeyboardListener {
        fun showKeyboard(keyboardHeight: Int)

        fun hideKeyboard()
    }
}
