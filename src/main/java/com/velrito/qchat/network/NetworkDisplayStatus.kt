/*
 * Lists the three connection states shown to the user, each with a fixed Chinese message.
 */
package com.velrito.qchat.network

enum class NetworkDisplayStatus {
    NONE,
    CONNECTING,
    CONNECTED;

    val description: String
        get() = when (this) {
            NONE -> "网络连接失败，请检查您的网络设置"
            CONNECTING -> "正在连接网络..."
            CONNECTED -> "网络已连接"
        }
}
