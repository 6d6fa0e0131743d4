/*
 * When the camera closes, hides the holder's small camera view and, only for the holder at adapter
 * position 0, has the activity start capturing.
 */
package com.velrito.qchat.circle

import android.view.View

import com.otaliastudios.cameraview.CameraListener

class CaptureHolderCameraListener(private val holder: CircleProfileActivity.CaptureAdapter.CaptureHolder) : CameraListener() {

    override fun onCameraClosed() {
        super.onCameraClosed()
        holder.smallCamera.visibility = View.GONE
        if (holder.adapterPosition == 0) {
            holder.adapter.activity.startCapturingCamera()
        }
    }
}
