/*
 * One claim on a red packet: receiver, time and amount.
 */
package com.velrito.qchat.wallet.redpacket

import java.io.Serializable

class RedPacketReceiver : Serializable {

    //接收者ｉｄ
    var receiver: String = ""

    //领取时间
    var createdTime: Long = 0

    //金额
    var amount: Int = 1

    var redPacketId = ""

    override fun equals(other: Any?): Boolean {
        if (other != null && (other is RedPacketReceiver)) {
            // Only receiver counts, so two claims by one receiver are equal whatever their amount
            // or time.
            return receiver == other.receiver
        }

        return false
    }


}
