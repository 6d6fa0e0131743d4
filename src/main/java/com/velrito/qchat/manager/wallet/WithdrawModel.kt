/*
 * Carries a withdrawal request with the user, product mirror, count, product id and trade
 * password. The full constructor sets them together; the empty one leaves defaults.
 */
package com.velrito.qchat.manager.wallet

import com.google.gson.JsonElement

class WithdrawModel {
    var user = ""
    // 商品镜像
    var mirror: JsonElement? = null
    // 商品数量
    var count = 0
    // 交易密码
    var password = ""
    // 商品ID
    var productId = ""

    constructor(user: String, mirror: JsonElement, count: Int, password: String, productId: String) {
        this.user = user
        this.mirror = mirror
        this.count = count
        this.password = password
        this.productId = productId
    }

    constructor()
}
