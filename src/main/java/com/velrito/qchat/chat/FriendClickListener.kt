/*
 * Click listener that hands its friend to launch with the chat activity as context.
 */
package com.velrito.qchat.chat

import android.view.View
import com.velrito.qchat.common.launch
import com.velrito.qchat.friend.FriendModel

class FriendClickListener(private val friend: FriendModel, private val activity: ChatActivity) : View.OnClickListener {

    override fun onClick(view: View?) {
        friend.launch(activity)
    }
}
