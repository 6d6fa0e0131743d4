/*
 * Integer codes for a message's delivery states, from failed through read to burned.
 */
package com.velrito.qchat.chat.model

object MessageStatus {

    const val FAILED: Int = 0

    const val SENDING: Int = 1

    const val SUCCESS: Int = 2

    const val RECEIVED: Int = 3

    const val READ: Int = 4

    const val BURNED: Int = 5

}
