/*
 * Integer codes for an invitation's handling state: untreated, rejected or accepted.
 */
package com.velrito.qchat.friend

object InviteStatus {
    const val UNTREATED = 0     // 未处理
    const val REJECT = 1        // 拒绝
    const val ACCEPT = 2        // 接受
}
