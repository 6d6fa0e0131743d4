/*
 * Integer codes for answering an incoming call, either allowing or refusing it.
 */
package com.velrito.qchat.manager.rtc

object RTCResponseType {

    /**
     * 允许通话
     **/
    const val ALLOW = 0

    /**
     * 拒绝通话
     **/
    const val REFUSE = 1

}
