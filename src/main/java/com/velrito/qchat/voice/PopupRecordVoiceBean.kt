/*
 * Adapts circle and friend models into one session record holding id, name, avatar and type. The
 * private constructor forces creation through the two newInstance factories, and the friend
 * factory uses the display name.
 */
package com.velrito.qchat.voice

import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.friend.FriendModel

open class PopupRecordVoiceBean private constructor(
     var id: String,
     var name: String,
     var avatar: String,
     var type : Int
) {

    /**
     * These aliases read the mutable fields on every access, so reassigning avatar also changes
     * icon.
     */
    val icon : String
        get() = avatar

    val sessionId : String
        get() = id

    val sessionType : Int
        get() = type

    fun name() : String {
         return name
    }

    companion object {
        fun newInstance(model: CircleModel):PopupRecordVoiceBean{
            return PopupRecordVoiceBean(
                model.id,model.name,model.avatar,model.type
            )
        }

        fun newInstance(model: FriendModel): PopupRecordVoiceBean {
            return PopupRecordVoiceBean(
                model.id,model.displayName,model.avatar,model.type
            )
        }
    }

}
