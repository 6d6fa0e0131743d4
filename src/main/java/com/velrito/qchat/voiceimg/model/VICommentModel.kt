/*
 * Holds one comment in a Voiceimg's comments list as Gson fills it, with the JSON keys "_id" and
 * "voiceimgID" mapped onto id and voiceimgId.
 */
package com.velrito.qchat.voiceimg.model

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class VICommentModel {

    @SerializedName("_id") var id = ""
    @SerializedName("voiceimgID") var voiceimgId = ""
    var sender = ""
    var atUsers: ArrayList<String>? = null
    var content = ""
    var createdTime: Long = 0
    var originUser: String? = null
    var originComment: String? = null

}
