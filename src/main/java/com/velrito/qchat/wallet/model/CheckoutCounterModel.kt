/*
 * Holds what a checkout counter shows and charges, plus the payment platforms to leave out; the
 * default platform is worked out from that list on every read.
 */
package com.velrito.qchat.wallet.model

import com.velrito.qchat.manager.pay.PayPlatform
import java.io.Serializable

class CheckoutCounterModel(title: String, subTitle: String, money: Int, ignorePlatforms: ArrayList<Int> = arrayListOf()) :
    Serializable {

    //标题
    var title: String = ""

    //子标题
    var subTitle: String = ""

    //金额
    var money: Int = 0

    //默认选择支付平台：第一个未被忽略的平台
    var defaultPayPlatform: Int = -1
        get() = PayPlatform.values().firstOrNull {
            // The stored value is never used: each get walks the platforms in order and falls back
            // to -1 when every one is ignored.
            !ignorePlatforms.contains(it)
        } ?: -1

    var ignorePlatforms: ArrayList<Int> = arrayListOf()

    init {
        this.title = title
        this.subTitle = subTitle
        this.ignorePlatforms = ignorePlatforms
        this.money = money
    }

}
