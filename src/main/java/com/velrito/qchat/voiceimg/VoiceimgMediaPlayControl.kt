package com.velrito.qchat.voiceimg

/**
 * 媒体播放控制接口
 */
interface VoiceimgMediaPlayControl {

    /**
     * 释放对象
     */
    fun release()

    /**
     * 指定播放起始点
     */
    fun seekTo(pos: Int)

    /**
     * 是否在播放
     */
    fun isPlaying(): Boolean

    /**
     * 播放时长获取
     */
    fun getDuration(): Int

    /**
     * 暂停播放
     */
    fun pause()

    /**
     * 开始播放
     */
    fun start()

    /**
     * 当前播放进度
     */
    fun getCurrentPosition(): Int
}
