/*
 * Mutable record of one red-packet opening; every field starts empty or zero.
 */
package com.velrito.qchat.wallet.redpacket

class OpenRedPacketResultModel {

    var redPacketId = ""
    var createdTime: Long = 0
    var amount = 0
    var receiverId = ""
    var messageId = ""

}
