/*
 * Handles a camera permission result: when it is granted, binds the camera view to the activity's
 * lifecycle; when it is denied, shows an alert whose confirm button finishes the activity.
 */
package com.velrito.qchat.circle

import com.otaliastudios.cameraview.QCameraView
import com.velrito.qchat.R

import io.reactivex.functions.Consumer

import org.jetbrains.anko.alert

class PermissionConsumer<T>(private val activity: CircleProfileActivity) : Consumer<Boolean> {
    override fun accept(t: Boolean) {
        if (t) {
            activity.findViewById<QCameraView>(R.id.camera).setLifecycleOwner(activity)
        } else {
            activity.alert("请打开相机权限", "提示") {
                positiveButton("确定") { activity.finish() }
            }.show()
        }
    }
}
