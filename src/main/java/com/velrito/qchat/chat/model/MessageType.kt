/*
 * Integer codes for message kinds; INFO is -1, and URL is 7 though declared out of order.
 */
package com.velrito.qchat.chat.model

object MessageType {

    const val TEXT = 0

    const val IMAGE = 1

    const val VIDEO = 2

    const val AUDIO = 3

    const val URL = 7

    const val LOCATION = 4

    const val RTC = 5

    const val RED_PACKET = 6

    const val INFO = -1

}
