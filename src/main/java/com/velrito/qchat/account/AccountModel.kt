/*
 * Holds one account's profile for Gson, with SerializedName mapping JSON keys and Transient fields
 * left out of the JSON. toEntity copies every field into an Account, turning the nested Alipay
 * data into a JSON string, or null when there is none.
 */
package com.velrito.qchat.account

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.common.getAccountDir
import com.velrito.qchat.common.util.GsonParser

class AccountModel {

    @Transient
    var primaryKey: Long = 0

    @SerializedName("phoneNumber")
    var phone: String = ""

    var name: String = ""

    @SerializedName("profilePictureId")
    var avatar: String = ""

    var createdTime: Long = 0

    @Transient
    var loginTime: Long = 0

    var searchMe: Boolean = true

    @SerializedName("aliPay")
    var alipay: AlipayAccountModel? = null

    /**
     * Worked out from phone only on first read, so changing phone later leaves this path
     * unchanged.
     */
    @delegate:Transient
    val folderPath: String? by lazy {
        QChatApplication.INSTANCE.getAccountDir(phone).absolutePath
    }

    constructor()

    constructor(phone: String, name: String, avatar: String) {
        this.phone = phone
        this.name = name
        this.avatar = avatar
    }

    fun toEntity(): Account {
        return Account(
            primaryKey, phone, name, avatar, createdTime, loginTime,
            searchMe, alipay?.let { GsonParser.toJson(it) }
        )
    }
}
