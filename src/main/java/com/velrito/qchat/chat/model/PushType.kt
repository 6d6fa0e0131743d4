/*
 * Integer push flags: YES is 1, NO is 0.
 */
package com.velrito.qchat.chat.model

object PushType {

    const val YES: Int = 1

    const val NO: Int = 0

}
