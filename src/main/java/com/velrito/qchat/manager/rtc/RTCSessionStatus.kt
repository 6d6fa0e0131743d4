package com.velrito.qchat.manager.rtc

/**
 * Call lifecycle states. The last four are terminal outcomes that match RTCStopReason, while
 * CLOSED and DISCONNECTED have no matching reason.
 */
enum class RTCSessionStatus {

    /**
     * 待机
     **/
    STANDBY,

    /**
     * 呼叫中
     **/
    CALLING,

    /**
     * 有来电
     **/
    INCOMING,

    /**
     * 连接中
     **/
    CONNECTING,

    /**
     * 已连接
     **/
    CONNECTED,

    /**
     * 已关闭
     **/
    CLOSED,

    /**
     * 断线
     **/
    DISCONNECTED,

    /**
     * 呼叫失败
     */
    FAILED,

    /**
     * 对方拒绝
     */
    REFUSE,

    /**
     * 对方占线
     **/
    BUSY,

    /**
     * 超时未接
     **/
    TIMEOUT,

}
