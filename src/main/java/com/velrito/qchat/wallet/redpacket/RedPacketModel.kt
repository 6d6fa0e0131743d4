/*
 * Serializable red packet handed through the wallet and read by Gson. When parsing, each annotated
 * field accepts either its value name or its alternate key, so both namings fill the same class.
 * When written out, Gson uses the value name. received and amount carry no annotation and use
 * their own names. Defaults describe one share worth 1 with a stock greeting title.
 */
package com.velrito.qchat.wallet.redpacket

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class RedPacketModel : Serializable {

    //标题
    @SerializedName(value = "title", alternate = arrayOf("_redPacket_Title"))
    var title = "恭喜发财，大吉大利"

    //id
    @SerializedName(value = "id", alternate = arrayOf("_id"))
    var id: String = ""

    //发送者
    @SerializedName(value = "sender", alternate = arrayOf("user"))
    var sender = ""

    //接收者
    @SerializedName(value = "receiver", alternate = arrayOf("_redPacket_Receiver"))
    var receiver: String = ""

    //红包类型
    @SerializedName(value = "type", alternate = arrayOf("_redPacket_Type"))
    var type: Int = 0

    //创建时间
    @SerializedName(value = "createdTime", alternate = arrayOf("_redPacket_CreatedTime"))
    var createdTime: Long = 0

    //过期时间
    @SerializedName(value = "expiredTime", alternate = arrayOf("_redPacket_ExpiredTime"))
    var expiredTime: Long = 0

    //红包份数
    @SerializedName(value = "count", alternate = arrayOf("_redPacket_Count"))
    var count: Int = 1

    //领取记录
    var received: List<RedPacketReceiver>? = null

    //总金额
    var amount: Int = 1

}
