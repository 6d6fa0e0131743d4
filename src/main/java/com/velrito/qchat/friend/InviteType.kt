/*
 * Integer codes telling whether an invitation was sent or received.
 */
package com.velrito.qchat.friend

object InviteType {
    const val SEND = 0          // 好友邀请
    const val RECEIVE = 1       // 收到好友邀请
}
