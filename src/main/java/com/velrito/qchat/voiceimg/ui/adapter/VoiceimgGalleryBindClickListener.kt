/*
 * Click handler that opens VoiceimgDetailActivity for the bound model's id, passing 0. The clicked
 * view's context must be an Activity or the cast throws.
 */
package com.velrito.qchat.voiceimg.ui.adapter

import android.app.Activity
import android.view.View
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgDetailActivity

internal class VoiceimgGalleryBindClickListener(private val model: VoiceimgModel) : View.OnClickListener {

    override fun onClick(v: View) {
        VoiceimgDetailActivity.launch(v.context as Activity, model.id, 0)
    }
}
