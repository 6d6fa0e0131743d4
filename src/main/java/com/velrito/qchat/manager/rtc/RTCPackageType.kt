/*
 * Integer codes for the type field of RTCPackage; 0 marks an unknown or invalid packet.
 */
package com.velrito.qchat.manager.rtc

object RTCPackageType {

    /**
     * 未知，非法数据
     **/
    const val UNKNOWN = 0

    /**
     * SessionDescription
     **/
    const val SDP = 1

    /**
     * IceCandidate
     **/
    const val CANDIDATE = 2

    /**
     * 通话结束
     **/
    const val END = 3

}
