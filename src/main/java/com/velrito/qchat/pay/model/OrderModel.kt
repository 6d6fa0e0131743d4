/*
 * Holds the strings returned when an order is placed, each defaulting to empty until Gson fills
 * it.
 */
package com.velrito.qchat.pay.model

import com.google.gson.annotations.SerializedName

/**
 * 下单返回的字段
 */
class OrderModel {

    var appid = ""

    var timestamp = ""

    var prepayid = ""

    var partnerid = ""

    var noncestr = ""

    /**
     * Mapped from JSON key "package", a Kotlin keyword that can't serve as a plain property name.
     */
    @SerializedName("package")
    var packageValue = ""

    var sign = ""

    var orderId = ""

}
