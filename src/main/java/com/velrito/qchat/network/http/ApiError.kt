/*
 * Maps server result codes to error kinds and gives each kind a Chinese message for the user.
 * createError turns a response code into an ApiError, where null means success. description then
 * gives the text to show. NETWORK_ERROR, OTHER, ENCODE_ERROR, FILE_NOT_EXIST, HAVE_NEW_TASK,
 * SERVER_ERROR, RESPONSE_ERROR and URL_ERROR are never returned by createError.
 */
package com.velrito.qchat.network.http

enum class ApiError {
    UNKNOWN,            // 未知错误
    NETWORK_ERROR,      // 网络错误
    OTHER,              // 其他错误
    ENCODE_ERROR,       // 加解密错误
    FILE_NOT_EXIST,     // 文件不存在
    HAVE_NEW_TASK,      // 文件有新的上传或下载任务
    SERVER_ERROR,       // 服务器错误
    RESPONSE_ERROR,     // 服务器错误
    URL_ERROR,          // 服务器地址获取失败

    FRIEND_INVITE_UPPER_LIMIT,          // 邀请数量达到上限
    PASSWORD_ERROR,                     // 密码错误
    GOODS_INVALID,                      // 商品无效
    INSUFFICIENT_BALANCE_OF_WALLET,     // 钱包余额不足
    WITHDRAW_ERROR,                     // 提现失败
    SEND_RED_PACKET_ERROR,              // 发送红包失败
    OPEN_RED_PACKET_ERROR,              // 领取红包失败
    RED_PACKET_RECEIVED,                // 红包已领取
    CREATE_ORDER_ERROR,                 // 创建订单失败
    RED_PACKET_EXPIRED,                 // 红包过期
    RED_PACKET_FINISHED,                // 红包已领完

    /**
     * The semicolon ends the list of entries, and Kotlin needs it before the companion object and
     * functions that follow.
     */
    ;

    companion object {
        /**
         * Only 200 counts as success. For example, 1017 gives PASSWORD_ERROR, while an unlisted
         * code such as 1026 or 500 gives UNKNOWN, so callers should treat any non-null result as a
         * failure.
         */
        fun createError(code: Int): ApiError? {
            return when (code) {
                200 -> null
                1006 -> FRIEND_INVITE_UPPER_LIMIT
                1017 -> PASSWORD_ERROR
                1019 -> GOODS_INVALID
                1021 -> INSUFFICIENT_BALANCE_OF_WALLET
                1022 -> WITHDRAW_ERROR
                1023 -> SEND_RED_PACKET_ERROR
                1024 -> OPEN_RED_PACKET_ERROR
                1025 -> RED_PACKET_RECEIVED
                1027 -> CREATE_ORDER_ERROR
                1028 -> RED_PACKET_EXPIRED
                1029 -> RED_PACKET_FINISHED
                else -> UNKNOWN
            }
        }
    }

    /**
     * ENCODE_ERROR, SERVER_ERROR and RESPONSE_ERROR all show the same "server error, try again
     * later" text. WITHDRAW_ERROR shows a general "system busy" message.
     */
    fun description(): String {
        return when (this) {
            UNKNOWN -> "未知错误"
            NETWORK_ERROR -> "网络错误，请检查您的网络设置"
            ENCODE_ERROR -> "服务器错误,请稍后重试"
            FILE_NOT_EXIST -> "文件不存在"
            HAVE_NEW_TASK -> "该文件有新的上传或下载任务"
            SERVER_ERROR -> "服务器错误,请稍后重试"
            RESPONSE_ERROR -> "服务器错误,请稍后重试"
            URL_ERROR -> "服务器地址获取失败"

            FRIEND_INVITE_UPPER_LIMIT -> "邀请数量达到上限"
            PASSWORD_ERROR -> "密码错误"
            GOODS_INVALID -> "商品无效"
            INSUFFICIENT_BALANCE_OF_WALLET -> "钱包余额不足"
            WITHDRAW_ERROR -> "系统繁忙，请稍后再试"
            SEND_RED_PACKET_ERROR -> "红包发送失败"
            OPEN_RED_PACKET_ERROR -> "领取红包失败，请稍后重试"
            RED_PACKET_RECEIVED -> "这个红包您已经领取过了"
            CREATE_ORDER_ERROR -> "创建订单失败"
            RED_PACKET_EXPIRED -> "红包已过期"
            RED_PACKET_FINISHED -> "红包已领完"

            else -> "未知错误"
        }
    }
}
