/*
 * Plays one voice clip at a time through a single shared MediaPlayer and reports progress to
 * whichever VoiceimgAudioController is attached. A caller passes a path, an online flag and a
 * controller to setContent, which either loads the clip or reports that the current one can play
 * at once. Loading goes through setPlayPath and prepareData, either directly or after
 * MediaDownloader returns a url, and the MediaPlayer listeners flip isPreparing and isPrepared and
 * call back into the controller. The query and transport methods touch the MediaPlayer only while
 * isPrepared is true.
 */
package com.velrito.qchat.voiceimg

import android.media.MediaPlayer
import android.text.TextUtils
import android.widget.Toast

import com.velrito.qchat.QChatApplication
import com.velrito.qchat.manager.media.MediaDownloader
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgAudioController

/**
 * 语音播放播放器,保证单例
 */
class AudioPlayer : VoiceimgAudioPlayControl {

    private lateinit var player: MediaPlayer
    //是否已经完全准备好，可以播放
    private var isPrepared = false
    //是否正在准备，isPrepared与isPreparing同时为false 代表未准备； isPreparing=true 代表正在准备
    private var isPreparing = false
    //当前播放的元素的访问地址
    private var currentAudio = ""
    //控制类
    private var controller: VoiceimgAudioController? = null
    //是否在线
    private var isOnline = false
    //是否已经释放
    private var isReleased = false
    //当前装载请求的序号
    private var loadId = 0

    /**
     * Holds the one instance that INSTANCE exposes; building it runs init, so a MediaPlayer exists
     * before any call.
     */
    private object Singleton {
        val value = AudioPlayer()
    }

    companion object {
        val INSTANCE: AudioPlayer = Singleton.value
    }

    init {
        initPlayer()
    }

    /**
     * 设置当前控制器，必须直接置入新的控制器， 不做非空判断,返回true 说明直接可以播放
     */
    override fun setContent(path: String, isOnline: Boolean, controller: VoiceimgAudioController): Boolean {
        this.controller = controller
        controller.setMediaPlayer(this)
        // Reloads when the path changes or nothing is loaded or loading. Same path while preparing
        // returns false (onPrepared starts it later); same path already prepared returns true.
        if (!TextUtils.equals(currentAudio, path) || (!isPrepared && !isPreparing)) {
            this.isOnline = isOnline
            isPrepared = false
            isPreparing = false
            currentAudio = path
            setPlayPath()
            return false
        }
        return isPrepared
    }

    fun changeController(controller: VoiceimgAudioController) {
        this.controller = controller
        controller.setMediaPlayer(this)
    }

    /**
     * 播放音频内容
     */
    private fun setPlayPath() {
        // A released MediaPlayer cannot be reused, so a new one is built; otherwise reset returns
        // it to the idle state that setDataSource requires.
        if(isReleased){
            initPlayer()
            prepareData()
        }else if (isPrepared) {
            controller?.startPlay()
        } else {
            resetPlayer()
            prepareData()
        }
    }

    private fun initPlayer() {
        player = MediaPlayer()
        player.isLooping = false
        isReleased = false
        // Returning true marks the error handled, so the completion listener is not also called;
        // clearing both flags lets the next setContent reload the same path.
        player.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                val e: String = "===========Qchat VoicePlayer Error:code $what  extra $extra"
                println(e)
                isPrepared = false
                isPreparing = false
                return true
            }
        })
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer) {
                // Rewinds so the next start() replays from the beginning.
                player.seekTo(0)
                controller?.onCompletion()
            }
        })
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                // Flags are set before startPlay, because start() and the getters do nothing while
                // isPrepared is false.
                isPreparing = false
                isPrepared = true
                controller?.startPlay()
            }
        })
    }

    private fun resetPlayer() {
        player.reset()
    }

    /**
     * 装载音频数据源
     */
    private fun prepareData() {
        isPreparing = true
        // Each load takes a fresh id; a download callback whose id is stale is dropped. Loading A
        // gets 1, then B gets 2; A's late callback sees 1 != 2 and does nothing.
        val id = ++loadId
        if (isOnline) {
            val model = VIContentModel();
            model.audio = currentAudio;
            // The source is set only after the download callback returns a non-empty url; on
            // failure isPreparing and isPrepared are both false.
            MediaDownloader.INSTANCE.prepareMedia(model, 4) { ret, url ->
                if (id != loadId || isReleased) return@prepareMedia
                if (ret && !url.isNullOrEmpty()) {
                    player.setDataSource(url)
                    player.prepareAsync()
                } else {
                    isPreparing = false
                    Toast.makeText(QChatApplication.INSTANCE, "音频文件下载失败", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            player.setDataSource(currentAudio)
            player.prepareAsync()
        }
    }

    override fun release() {
        try {
            if (!isReleased) {
                currentAudio = ""
                isPrepared = false
                isPreparing = false
                isOnline = false
                // Set before stopping so repeated calls skip this block and pending download
                // callbacks are ignored.
                isReleased = true
                try {
                    // Wrapped separately because stop throws IllegalStateException in states such
                    // as idle, and reset and release must still run.
                    player.stop()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                player.reset()
                player.release()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun seekTo(pos: Int) {
        if (isPrepared) {
            // Seeks only while audio is actually playing; when paused the position is left
            // unchanged.
            if (player.isPlaying) {
                player.seekTo(pos)
            }
        }
    }

    override fun isPlaying(): Boolean {
        return if (isPrepared) player.isPlaying else false
    }

    override fun getDuration(): Int {
        // Returns 0 rather than querying a player with no prepared source.
        return if (isPrepared) player.duration else 0
    }

    override fun pause() {
        if (isPrepared) player.pause()
    }

    override fun start() {
        if (isPrepared) player.start()
    }

    override fun getCurrentPosition(): Int {
        return if (isPrepared) player.currentPosition else 0
    }
}
