/*
 * Maps a platform code to its logo drawable and display title, using only the argument, and falls
 * back to the wallet for any unknown code.
 */
@file:JvmName("PayManagerKt")

package com.velrito.qchat.manager.pay

import com.velrito.qchat.R

fun PayPlatform.logo(platform: Int): Int {
    return when (platform) {
        PayPlatform.WXPAY -> R.drawable.ic_svg_wchat
        PayPlatform.ALIPAY -> R.drawable.ic_alipay
        else -> R.drawable.svg_wallet_balance_logo
    }
}

fun PayPlatform.title(platform: Int): String {
    return when (platform) {
        PayPlatform.WXPAY -> "微信支付"
        PayPlatform.ALIPAY -> "支付宝支付"
        else -> "钱包支付"
    }
}
