/*
 * Holds the fields of a goods purchase order, including the payment method, recipient and trade
 * password. The full constructor fills them all at once; the empty one leaves each field at its
 * default.
 */
package com.velrito.qchat.manager.wallet

import com.google.gson.JsonElement

class GoodsOrder {
    /// 商品名称
    var name = ""

    var orderType = 0

    var receiver = ""

    var payMethod = 0

    // 商品镜像
    var mirror: JsonElement? = null

    // 商品数量
    var count = 0

    // 交易密码
    var password = ""

    // 商品ID
    var productId = ""

    var extra: JsonElement? = null

    /**
     * The full constructor requires a non-null mirror, while extra may be omitted and then stays
     * null.
     */
    constructor(
        name: String,
        orderType: Int,
        receiver: String,
        payMethod: Int,
        mirror: JsonElement,
        count: Int,
        password: String,
        productId: String,
        extra: JsonElement? = null
    ) {
        this.name = name
        this.orderType = orderType
        this.receiver = receiver
        this.payMethod = payMethod
        this.mirror = mirror
        this.count = count
        this.password = password
        this.productId = productId
        this.extra = extra
    }

    constructor() {}
}
