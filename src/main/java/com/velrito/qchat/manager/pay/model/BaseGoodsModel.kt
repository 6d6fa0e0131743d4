/*
 * A goods rule from qchat/base-product: price in fen, the minimum count, and its type (see
 * BaseGoodsType). Its JSON is kept as the order's mirror.
 */
package com.velrito.qchat.manager.pay.model

import com.google.gson.annotations.SerializedName

class BaseGoodsModel {
  @SerializedName("_id")
  var id: String = ""

  var name: String = ""

  // 商品描述
  var subject: String = ""

  var type: Int = 0

  // 单价（分）
  var price: Int = 0

  // 最少购买数量
  var limit: Int = 0
}
