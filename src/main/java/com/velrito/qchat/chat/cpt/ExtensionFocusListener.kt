/*
 * When the watched view gains focus, empties the bar's extension area, then after 100 ms runs
 * ExtensionLayoutRunnable to resize it.
 */
package com.velrito.qchat.chat.cpt

import android.view.View

class ExtensionFocusListener(private val bar: ChatNavigationBar) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            bar.emptyExtension()
            bar.postDelayed(ExtensionLayoutRunnable(bar), 100)
        }
    }
}
