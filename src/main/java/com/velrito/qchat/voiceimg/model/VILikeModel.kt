/*
 * Records one user's like on a Voiceimg, with Gson mapping the JSON key "voiceimgID" onto
 * voiceimgId.
 */
package com.velrito.qchat.voiceimg.model

import com.google.gson.annotations.SerializedName

class VILikeModel {

    @SerializedName("voiceimgID") var voiceimgId = ""
    var voiceimgSender = ""
    var user = ""
    var createdTime: Long = 0L
    var originComment: String? = null

}
