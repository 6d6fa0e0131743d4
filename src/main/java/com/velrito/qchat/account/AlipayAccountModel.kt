/*
 * Holds Alipay profile values, all nullable strings, kept on AccountModel.alipay.
 */
package com.velrito.qchat.account

class AlipayAccountModel {

    var nickName: String? = null

    var avatar: String? = null

    var userId: String? = null

    var isCertified: String? = null
}
