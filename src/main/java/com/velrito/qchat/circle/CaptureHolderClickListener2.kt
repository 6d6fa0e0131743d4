/*
 * Passes every click on its view straight to the holder's onclick handler.
 */
package com.velrito.qchat.circle

import android.view.View

private class CaptureHolderClickListener2(private val holder: CircleProfileActivity.CaptureAdapter.CaptureHolder) : View.OnClickListener {
    override fun onClick(view: View) {
        holder.onclick(view)
    }
}
