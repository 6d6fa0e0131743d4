/*
 * Gson-mapped list counters; each field reads a differently named JSON key and defaults to 0.
 */
package com.velrito.qchat.network.http.response

import com.google.gson.annotations.SerializedName

/**
 * 列表用的计数
 */
class CounterResultModel {
    @SerializedName("circleMoment")
    var momentCount = 0

    @SerializedName("voiceImage")
    var voiceimgCount = 0

    @SerializedName("collect")
    var collectionCount = 0
}
