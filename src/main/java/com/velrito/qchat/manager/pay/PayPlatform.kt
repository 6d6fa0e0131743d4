/*
 * Integer platform codes matched by PayManager; values lists all three, wallet first.
 */
package com.velrito.qchat.manager.pay

object PayPlatform {
    const val WXPAY: Int = 0
    const val ALIPAY: Int = 1
    const val WALLET: Int = 999

    fun values(): List<Int> {
        return listOf(
            WALLET,
            ALIPAY,
            WXPAY
        )
    }
}
