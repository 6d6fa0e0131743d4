/*
 * Integer codes for friend, circle and robot chats.
 */
package com.velrito.qchat.chat.model

object ChatType {
    const val FRIEND = 0
    const val CIRCLE = 1
    const val ROBOT = 2
}
