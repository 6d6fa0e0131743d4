package com.velrito.qchat.voiceimg

import com.velrito.qchat.voiceimg.ui.widget.VoiceimgAudioController

/**
 * 媒体播放控制接口
 */
interface VoiceimgAudioPlayControl {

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

    /**
     * 设置当前控制器，必须直接置入新的控制器， 不做非空判断
     */
    fun setContent(path: String, isOnline: Boolean, controller: VoiceimgAudioController):Boolean
}
