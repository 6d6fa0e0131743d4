/*
 * Fields WxpayTool forwards to WeiXinHolder.pay; the JSON key package maps to pkg, and orderId is
 * not forwarded.
 */
package com.velrito.qchat.manager.pay.model

import com.google.gson.annotations.SerializedName

class WXPayModel {
  var appid: String = ""
  var partnerid: String = ""
  var timestamp: String = ""
  var prepayid: String = ""
  var noncestr: String = ""

  @SerializedName("package")
  var pkg: String = ""
  var sign: String = ""
  var orderId: String = ""
}
