/*
 * Listing-state codes for goods: 0 off the shelf, 1 on sale.
 */
package com.velrito.qchat.manager.pay.model

object BaseGoodsStatus {
  const val DISABLE: Int = 0   // 下架
  const val ENABLE: Int = 1    // 上架
}
