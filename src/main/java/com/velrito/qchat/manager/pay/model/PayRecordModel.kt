/*
 * Payment record read from JSON; after parsing, calling ensure() decodes the mirror string into
 * goods, which otherwise stays null.
 */
package com.velrito.qchat.manager.pay.model

import com.google.gson.annotations.SerializedName
import com.velrito.qchat.common.util.GsonParser

class PayRecordModel {
  @SerializedName("_id")
  var id: String = ""

  var user: String = ""
  var type: Int = 0
  var amount: Int = 0
  var status: Int = 0
  var progress: List<String>? = null
  var payMethod: Int = 0 // 0 weixin 1 ali
  var mirror: String? = null
  var name: String = ""
  var receiver: String = ""
  var productId: String = ""
  var source: String = ""
  var createdTime: Long = 0
  var updatedTime: Long = 0
  var extra: String? = null
  var isFinal: Boolean = false
  var count: Int = 0
  var thirdTradeNo: String = ""

  var goods: BaseGoodsModel? = null
  /**
   * Leaves goods unchanged when mirror is null; otherwise overwrites goods with the result of
   * parsing mirror.
   */
  fun ensure() {
    val mirror = this.mirror
    if (mirror != null) {
      goods = GsonParser.fromJson(mirror, BaseGoodsModel::class.java)
    }
  }
}
