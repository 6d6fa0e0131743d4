package com.velrito.qchat.network.websocket.core

enum class WSState {
    // webSocket 的状态

    /**
     * The WebSocket has not yet been opened.
     */
    CONNECTING,

    /**
     * The WebSocket is connected.
     */
    OPEN,

    /**
     * A close has been initiated, but the server has yet to respond.
     */
    CLOSING,

    /**
     * The connection is closed.
     */
    CLOSED,

    /**
     * 暂时插入的状态 没有WebSocket时使用
     */
    NONE,
}
