/*
 * Integer codes for why a call stopped; RTCResult maps each code to its summary text and blanks
 * the text for unknown codes.
 */
package com.velrito.qchat.manager.rtc

object RTCStopReason {

    /**
     * 无
     **/
    const val NONE = 0

    /**
     * 取消
     **/
    const val CANCEL = 1

    /**
     * 拒绝
     **/
    const val REFUSE = 2

    /**
     * 占线
     **/
    const val BUSY = 3

    /**
     * 超时未接
     **/
    const val TIMEOUT = 4

    /**
     * 呼叫失败
     */
    const val FAILED = 5

}
