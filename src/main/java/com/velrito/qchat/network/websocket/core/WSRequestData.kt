package com.velrito.qchat.network.websocket.core

/**
 *  请求携带的数据的基类
 */
open class WSRequestData
