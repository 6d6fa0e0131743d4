/*
 * Integer codes for the single, group and random red packet kinds.
 */
package com.velrito.qchat.wallet.redpacket

import java.io.Serializable

object RedPacketType : Serializable {
    const val SINGLE = 0
    const val GROUP = 1
    const val RANDOM = 2
}
