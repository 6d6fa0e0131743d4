/*
 * Integer codes for a circle's type: created is 0, joined is 1.
 */
package com.velrito.qchat.circle

object CircleType {
    const val CREATED = 0
    const val JOINED = 1
}
