package com.velrito.qchat.pay.model

import com.velrito.qchat.common.util.GsonParser

/*
       "_id": "string",
      "appName": "string",
      "productId": "string",
      "appid": "string",
      "payMethod": 1,
      "price": 1,
      "number": 1,
      "status": 1,
      "createdTime": 1,
      "mirror": "string",
      "updatedTime": 1,
      "innerMsg": "string",
      "isFinal": true,
      "orderDetail": "string",
      "user": "string"
 */
class PayHistoryModel(
    /** ID */
    var _id: String,
    /** 应用名 */
    var appName: String? = null,
    /** 商品id */
    var productId: String? = null,
    /** APPid */
    var appid: String? = null,
    /** 支付方式 */
    var payMethod: Int,
    /** 商品金额 */
    var price: Int,
    /** 商品数量 */
    var number: Int,
    /** 状态 */
    var status: Int,
    /** 创建时间 */
    var createdTime: Long,
    /** 商品信息的 JSON 快照 */
    var mirror: String? = null,
    /** 修改时间 */
    var updatedTime: Long,
    var innerMsg: String? = null,
    /** 是否最终 */
    var isFinal: Boolean,
    /** 支付详情 */
    var orderDetail: String? = null,
    /** 用户 */
    var user: String? = null
) {

    /** 订单，未设置时从 mirror 解析 */
    var orderModel: ExpansionFriendCapacityOrderModel? = null
        get() {
            // Parsed results are never stored back into the field, so each read re-parses mirror
            // until a value is assigned explicitly.
            if(field != null) return field

            // A null mirror yields null; otherwise the snapshot JSON is mapped onto the order
            // model's fields.
            return mirror?.let { GsonParser.fromJson(it, ExpansionFriendCapacityOrderModel::class.java) }
        }

}
