/*
 * Holds a device auth reply: a login flag and nullable device, token and user strings.
 */
package com.velrito.qchat.network.http.response

class AuthDeviceResultModel {
    //登录成功
    var login = false

    //当前device_id
    var device: String? = null

    //设备token
    var token: String? = null

    //用户
    var user: String? = null
}
