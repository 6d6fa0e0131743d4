/*
 * Type codes for recharge, withdrawal, sent or received red packets, and friend seats.
 */
package com.velrito.qchat.manager.pay.model

object BaseGoodsType {
  const val RECHARGE: Int = 1            // 充值
  const val WITHDRAW: Int = 2            // 提现
  const val SEND_RED_PACKET: Int = 3     // 发红包
  const val RECEIVE_RED_PACKET: Int = 4  // 收红包
  const val FRIEND_SEAT: Int = 5         // 好友座位
}
