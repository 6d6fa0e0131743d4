/*
 * Runs in an Anko background context: decodes the captured bytes to a bitmap and saves it to a new
 * temporary jpg path. Then, on the UI thread, it puts that path into the activity's capture list,
 * selects position 1 and reports the path as the profile result.
 */
package com.velrito.qchat.circle

import com.otaliastudios.cameraview.CameraUtils
import com.velrito.qchat.common.save
import com.velrito.qchat.common.tempPathForExt

import java.util.ArrayList

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class PictureSaveTask(private val bytes: ByteArray, private val activity: CircleProfileActivity) : (AnkoAsyncContext<CircleProfileActivity>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<CircleProfileActivity>) {
        val fileName = tempPathForExt("jpg")
        val bitmap = CameraUtils.decodeBitmap(bytes, 0, 0)
        bitmap.save(fileName)
        context.uiThread {
            // Drop the last entry and put the new picture right after the camera item
            (activity.adapter.items as ArrayList<Any>).apply {
                // Removing before adding keeps the list size unchanged; the cast requires items to
                // be an ArrayList.
                removeAt(this.size - 1)
                add(1, fileName)
            }
            activity.adapter.notifyDataSetChanged()
            activity.adapter.selectedPosition = 1
            activity.setProfileResult(fileName)
        }
    }
}
