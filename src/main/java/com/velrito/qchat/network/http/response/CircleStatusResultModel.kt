/*
 * Gson-mapped circle status holding an id, two moment counts and one moment.
 */
package com.velrito.qchat.network.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.circle.CircleMomentModel

/**
 * 圈子状态
 */
class CircleStatusResultModel {
    var circleId = ""
    var momentCount = 0
    var topMomentCount = 0

    /**
     * Filled from the JSON key newStatus, and stays null if that key is absent.
     */
    @SerializedName("newStatus")
    var moment: CircleMomentModel? = null
}
