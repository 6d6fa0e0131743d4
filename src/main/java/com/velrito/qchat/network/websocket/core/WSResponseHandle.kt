package com.velrito.qchat.network.websocket.core

/**
 * websocket接受数据后所需要的逻辑处理
 */
interface WSResponseHandle {
    /**
     * 处理环节2(按类型).
     */
    fun handle(response: WSResponse)

    /**
     * (如有)超时/过程中网络断开 处理环节1(当作返回处理)
     */
    fun handle(error: Int, request: WSRequest): WSResponse

    /**
     * socket已断开 是否需要重连
     */
    fun handleSocketReconnect(): Boolean

    /**
     * socket已连接
     */
    fun handleWhenSocketConnected()

    /**
     * 原始的返回数据的Json转Response 处理环节0
     */
    fun handle(data: String): WSResponse?
}
