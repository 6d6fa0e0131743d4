/*
 * Holds an id read from the JSON key _id and a creation timestamp.
 */
package com.velrito.qchat.network.http.response

import com.google.gson.annotations.SerializedName

class CreateResultModel {
    @SerializedName("_id")
    var id: String = ""

    var createdTime = 0L
}
