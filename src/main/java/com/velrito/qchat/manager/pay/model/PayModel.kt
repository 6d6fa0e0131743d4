/*
 * Payment order keyed by its JSON type field; ensure() parses params into a WXPayModel when the
 * type is 0, or copies params to alipayStr when it is 1.
 */
package com.velrito.qchat.manager.pay.model

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.common.util.GsonParser

class PayModel {
  @SerializedName("type")
  var platform: Int = 999

  var params: String? = null

  var wxpayModel: WXPayModel? = null
  var alipayStr: String? = null

  fun ensure() {
    when (platform) {
      0 -> { //wx
        val params = this.params
        if (params != null) {
          wxpayModel = GsonParser.fromJson(params, WXPayModel::class.java)
        }
      }

      1 -> { //ali
        alipayStr = params
      }
    }
  }
}
