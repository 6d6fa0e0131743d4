/*
 * Switches the host activity to resize-on-keyboard input mode and shrinks the bar's
 * extension_layout to a height of 1.
 */
package com.velrito.qchat.chat.cpt

import android.view.WindowManager
import android.widget.LinearLayout
import com.velrito.qchat.R
import com.velrito.qchat.common.setHeight
import com.velrito.qchat.common.setSoftInputMode

class ExtensionLayoutRunnable(private val bar: ChatNavigationBar) : Runnable {
    override fun run() {
        // If the bar has no activity, the input mode is left unchanged but the height is still
        // set.
        bar.activity?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val lp = bar.findViewById<LinearLayout>(R.id.extension_layout)
        lp.setHeight(1)
    }
}
