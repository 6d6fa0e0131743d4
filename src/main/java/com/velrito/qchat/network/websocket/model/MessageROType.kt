package com.velrito.qchat.network.websocket.model

/**
 * 阅后即焚，阅后撤回的消息类型
 */
object MessageROType {
    /**
     * 未定义
     */
    const val UNDEFINE  = 0
    /**
     * 撤回
     */
    const val REVOKE    = 1
    /**
     * 阅后即焚
     */
    const val BURN      = 2
}
