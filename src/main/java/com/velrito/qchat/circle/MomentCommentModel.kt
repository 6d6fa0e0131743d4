package com.velrito.qchat.circle

import com.google.gson.annotations.SerializedName

/**
 * A comment on a circle moment. The server assigns id and createdTime when it is posted.
 */
class MomentCommentModel {
    @SerializedName("_id")
    var id: String = ""
    var momentId: String = ""
    var sender: String = ""
    var content: String = ""
    var createdTime: Long = 0L
}
