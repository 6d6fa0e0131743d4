/*
 * Integer invite kinds; InviteHistoryFragment treats only CIRCLE specially.
 */
package com.velrito.qchat.friend

object InviteKind {
    const val FRIEND = 0
    const val CIRCLE = 1
    const val UNKNOWN = -1
}
