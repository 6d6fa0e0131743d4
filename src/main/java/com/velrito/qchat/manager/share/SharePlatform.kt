/*
 * Destinations that ShareManager's share methods accept as their target.
 */
package com.velrito.qchat.manager.share

enum class SharePlatform {
    WECHAT,
    TIMELINE,
    QQ,
    WEIBO,
    CHAT,
    SMS,
    EMAIL
}
