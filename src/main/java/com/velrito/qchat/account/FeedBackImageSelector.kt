/*
 * A multi-select photo picker driven by EventBus: one event removes a single photo from the
 * selection, another replaces the whole selection and confirms at once. Confirming posts the
 * selected photos as a new event and then leaves through the activity's back press.
 */
package com.velrito.qchat.account

import android.os.Bundle
import com.velrito.qchat.common.Event
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.photo.model.PhotoModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FeedBackImageSelector : MultiSelectPhotoFragment() {

    companion object {
        const val EVENT_ACTION_PIC_UNSELECT = "event_action_pic_unselect"

        /**
         * Options go into the arguments bundle so they survive fragment recreation; the defaults
         * allow up to 9 photos, with no camera and no instant save.
         */
        fun newInstance(
                action: String,
                confirmText: String,
                maxCount: Int = 9,
                imageOnly: Boolean = false,
                withCamera: Boolean = false,
                instantSave: Boolean = false): FeedBackImageSelector {
            return FeedBackImageSelector().apply {
                this.arguments = Bundle().apply {
                    putString("argument_event_action", action)
                    putString("argument_confirm_text", confirmText)
                    putInt("argument_max_count", maxCount)
                    putBoolean("argument_image_only", imageOnly)
                    putBoolean("argument_with_camera", withCamera)
                    putBoolean("argument_instant_save", instantSave)
                }
            }
        }
    }

    /**
     * Runs on the main thread; events with any other action are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnselect(event: Event) {
        if (event.action == EVENT_ACTION_PIC_UNSELECT) {
            val photo = event.obj1 as PhotoModel
            unselect(photo)
        } else if (event.action == "action_feedback_image_select") {
            // Replace the current selection with the given photos and confirm right away
            val photoList = (event.obj1 as List<PhotoModel>).toMutableList()
            viewModel.clear()
            photoList.forEach {
                viewModel.select(it)
            }
            onConfirm()
        }
    }

    override fun onFinish() {
        activity?.onBackPressed()
    }

    /**
     * The posted action differs from both actions handled above, so this fragment never reacts to
     * its own confirm event.
     */
    override fun onConfirm() {
        EventBus.getDefault().post(Event("action_feedback_image_selecttest",
                viewModel.getSelectedPhotos(), false))
        onFinish()
    }
}
