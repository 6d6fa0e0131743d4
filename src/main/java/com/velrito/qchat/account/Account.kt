/*
 * ObjectBox entity holding the stored account, with phone indexed for lookups. toModel copies
 * every field into an AccountModel and turns the alipay JSON string into an AlipayAccountModel.
 */
package com.velrito.qchat.account

import com.velrito.qchat.common.util.GsonParser
import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id
import io.objectbox.annotation.Index

@Entity
data class Account(
        @Id var primaryKey: Long = 0,
        @Index var phone: String,
        var name: String,
        var avatar: String,
        var createdTime: Long = 0,
        var loginTime: Long = 0,
        var searchMe: Boolean,
        var alipay: String? = null) {
    fun toModel() :AccountModel {
        return AccountModel().apply {
            primaryKey = this@Account.primaryKey
            phone = this@Account.phone
            name = this@Account.name
            avatar = this@Account.avatar
            createdTime = this@Account.createdTime
            loginTime = this@Account.loginTime
            searchMe = this@Account.searchMe
            // A null alipay stays null without parsing; a non-null value must be JSON matching
            // AlipayAccountModel.
            alipay = if (this@Account.alipay == null) null else GsonParser.fromJson(this@Account.alipay!!, AlipayAccountModel::class.java)
        }
    }
}
