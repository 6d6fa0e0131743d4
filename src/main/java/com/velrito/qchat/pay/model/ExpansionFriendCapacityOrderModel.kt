/*
 * Holds a product order's settings, filled by Gson and indexed by ObjectBox; PayHistoryModel
 * parses its mirror JSON into this class. Any JSON key Gson doesn't find keeps the default shown
 * here.
 */
package com.velrito.qchat.pay.model

import com.google.gson.annotations.SerializedName

import io.objectbox.annotation.Index

class ExpansionFriendCapacityOrderModel {

    @SerializedName("_id")
    @Index
    var id = ""

    /** 业务-商品金额 */
    var price = 1

    /** 业务-商品名称 */
    var name = ""

    /** 业务-商品描述 */
    var detail = ""

    /** 业务-订户化，默认为1 */
    var isSetUser = 1

    /** 业务-附加域名字 */
    var attachFieldName = ""

    /** 业务-上限 */
    var limit = 10

    /** 业务-商品类型 */
    var goodsType = ""

    /** 应用名 */
    var appName = ""

    /** 微信APPID */
    var wxAppId = ""

    var createdTime = 0L

    /**
     * String values to compare goodsType against; nothing in this class enforces them.
     */
    companion object {
        /** 消耗品 */
        const val GOODS_TYPE_CONSUMABLE = "consumable"
        /** 非消耗品 */
        const val GOODS_TYPE_NON_CONSUMABLE = "nonConsumable"
        /** 订阅品 */
        const val GOODS_TYPE_SUBSCRIBE = "subscribe"
    }

}
