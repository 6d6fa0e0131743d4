package com.velrito.qchat.manager.account

/**
 * Scenes whose counts ConfigManager tracks, plus others it ignores.
 */
enum class ConfigScenesType {
    /**
     * 聊天
     */
    CHAT,

    /**
     * 话音图片
     */
    VOICEIMG,

    /**
     * 朋友圈, 欢度时光
     */
    CIRCLE_MOMENT,

    /**
     * 圈子
     */
    CIRCLE,

    /**
     * 我的收藏
     */
    COLLECTION,

    /**
     * 相机
     */
    CAMERA,

    /**
     * 未知
     */
    UNKNOWN
}
