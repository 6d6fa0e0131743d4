/*
 * Describes a wallet read through Gson, with id taken from the "_id" key. totalAmount adds amount
 * and banedAmount, so 500 and 200 give 700, and a negative sum reads as 0.
 */
package com.velrito.qchat.manager.wallet

import com.google.gson.annotations.SerializedName
import kotlin.math.max

class WalletModel {
    @SerializedName("_id")
    var id: String = ""
    var amount: Int = 0
    var banedAmount: Int = 0 //提现中的金额
    var createdTime: Long = 0
    var isSetPassword = false

    // Always derived from amount and banedAmount; the stored value is ignored
    @Transient
    var totalAmount: Int = 0
        get() = max(amount+banedAmount, 0)
}
