/*
 * Click listener that opens the circle details screen for its circle's id, started from the chat
 * activity.
 */
package com.velrito.qchat.chat

import android.view.View
import com.velrito.qchat.circle.CircleDetailsActivity
import com.velrito.qchat.circle.CircleModel

class CircleClickListener(private val circle: CircleModel, private val activity: ChatActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        CircleDetailsActivity.launch(circle.id, activity)
    }
}
