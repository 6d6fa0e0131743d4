/*
 * Handles a capture item click by the holder's adapter position: position 0 selects the camera
 * item, hides the mask layer and stops the small camera if started; the last position calls the
 * adapter's selecting; others become selected, notify the listener and show the mask.
 */
package com.velrito.qchat.circle

import android.view.View
import android.widget.ImageView

import com.velrito.qchat.R

private class CaptureHolderOnClick(private val holder: CircleProfileActivity.CaptureAdapter.CaptureHolder, private val itemView: View) : (View) -> Unit {
    override fun invoke(v: View) {
        if (holder.adapterPosition == 0) {
            holder.adapter.selectedPosition = 0
            holder.adapter.activity.findViewById<ImageView>(R.id.mask_layer).visibility = View.GONE
            if (holder.smallCamera.isStarted) {
                holder.smallCamera.stop()
            }
        } else if (holder.adapterPosition == holder.adapter.itemCount - 1) {
            holder.adapter.selecting()
        } else {
            holder.adapter.selectedPosition = holder.adapterPosition
            holder.adapter.listener?.onClick(itemView, holder.adapterPosition)
            holder.adapter.activity.findViewById<ImageView>(R.id.mask_layer).visibility = View.VISIBLE
        }
    }
}
