/*
 * Plays a video, either from a local file or from online content, inside an inflated layout that
 * shows a thumbnail and a play button while idle. setContent picks the mode and the source. play()
 * starts at once if the player has prepared; otherwise it sets isNeedplay, and the prepared
 * listener starts playback later. Online content has no source until play() downloads it. An
 * optional controller drives the view through the VoiceimgMediaPlayControl methods and reads
 * duration when it is attached, so attach it after setContent.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.manager.media.MediaDownloader
import com.velrito.qchat.voiceimg.VoiceimgMediaPlayControl
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgDetailActivity
import kotlinx.android.synthetic.main.view_video_play.view.*

class VoiceimgVideoPlayView @JvmOverloads constructor(context: Context,
                                                      attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), VoiceimgMediaPlayControl {

    private val MODE_ONLINE = 1
    // mode starts at -1, which matches neither constant, so play() does nothing until a setContent
    // call sets the mode.
    private var MODE_LOCAL = 0
    // Taken from the model and used only for the controller's duration text; getDuration reports
    // the player's own value instead.
    private var duration = 0f
    private var controller: VoiceimgMediaController? = null
    private var mode = -1
    private var local = ""
    private var online: VIContentModel? = null
    // isPrepared is set by the prepared listener and cleared by release. isPlayNow asks for
    // autoplay once prepared. isNeedplay records a play() request that arrived before preparation
    // finished.
    private var isPrepared = false
    private var isPlayNow = false
    private var isNeedplay = false

    init {
        View.inflate(context, R.layout.view_video_play, this)

        // Rewinds to zero and restores the thumbnail and play button, so the next tap replays from
        // the start.
        video_view.setOnCompletionListener {
            video_view.seekTo(0)
            setPlayAndThumbVisable(true)
            controller?.reset()
        }
        video_view.setOnPreparedListener {
            isPrepared = true
            // Because isPrepared is now true, play() takes its start branch and clears both flags,
            // so a later prepare won't restart playback on its own.
            if (isPlayNow || isNeedplay) {
                play()
                controller?.onPrepared()
            }
        }
        // Without a controller the button can only start playback; with one, the controller
        // decides between play and pause.
        video_play.setOnClickListener {
            if (controller == null) {
                play()
            } else {
                controller!!.playOrPause()
            }
        }
    }

    override fun seekTo(pos: Int) {
        video_view.seekTo(pos)
    }

    override fun isPlaying() = video_view.isPlaying

    override fun getDuration() = video_view.duration

    override fun getCurrentPosition() = video_view.currentPosition

    override fun start() {
        play()
    }

    override fun pause() {
        try {
            video_view.pause()
            setPlayAndThumbVisable(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun release() {
        try {
            // Clearing every flag stops a later prepared callback from autostarting, and the next
            // play() must wait for a fresh preparation.
            isPrepared = false
            isNeedplay = false
            isPlayNow = false
            setPlayAndThumbVisable(true)
            video_view.stopPlayback()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setContent(media: VoiceimgMediaModel, isPlayNow: Boolean) {

        // Local mode sets the URI right away, so preparation begins now and isPlayNow can trigger
        // autoplay through the prepared listener.
        mode = MODE_LOCAL
        local = media.filePath
        duration = media.audioDuration
        this.isPlayNow = isPlayNow
        video_thumb.loadImage(local)
        video_view.setVideoURI(Uri.parse(local))
    }

    fun setContent(content: VIContentModel, isPlayNow: Boolean) {
        // An empty id skips the tap-to-open-detail handler in the overload below.
        setContent(content, isPlayNow, "", 0)
    }

    fun setContent(content: VIContentModel, isPlayNow: Boolean, voiceimgId: String, position: Int) {

        mode = MODE_ONLINE
        online = content
        this.isPlayNow = isPlayNow
        duration = content.duration.toFloat()
        // When there is no image, the video URL itself is used for the thumbnail.
        if (!content.image.isNullOrEmpty()) {
            video_thumb.loadImage(content.image)
        } else {
            video_thumb.loadImage(content.video)
        }
        if (voiceimgId.isNotEmpty()) {
            // The view pauses before leaving. The cast throws if the view sits in a non-Activity
            // context.
            video_view.setOnClickListener {
                pause()
                VoiceimgDetailActivity.launch(context as Activity, voiceimgId, position)
            }
        }
    }

    fun setMediaController(controller: VoiceimgMediaController) {
        this.controller = controller
        controller.setMediaPlayer(this)
        controller.setDurationText(duration)
    }

    private fun setPlayAndThumbVisable(visable: Boolean) {
        if (visable) {
            video_play.visibility = View.VISIBLE
            video_thumb.visibility = View.VISIBLE
        } else {
            video_play.visibility = View.GONE
            video_thumb.visibility = View.GONE
        }
    }

    fun setUserVisable(visable: Boolean) {
        // Hiding pauses, drops any pending play request and detaches the controller, so the play
        // button falls back to calling play() directly.
        if (!visable) {
            pause()
            isNeedplay = false
            controller = null
        }
    }

    fun play() {
        // Cleared first so that a later prepared callback can't start playback again by itself.
        isPlayNow = false
        if (mode == MODE_LOCAL) {
            if (isPrepared) {
                setPlayAndThumbVisable(false)
                video_view.start()
                isNeedplay = false
            } else {
                isNeedplay = true
            }
        } else if (mode == MODE_ONLINE) {
            if (isPrepared) {
                setPlayAndThumbVisable(false)
                video_view.start()
                isNeedplay = false
            } else {
                // Example: online content that is not yet prepared hides the play button, shows
                // progress and downloads; the listener starts playback after the new path
                // prepares.
                isNeedplay = true
                setPlayAndThumbVisable(false)
                progress.visibility = View.VISIBLE
                // Download the video first; playback starts once the player is prepared
                online?.let {
                    // On success the path goes to the player and the thumbnail is shown again;
                    // playback itself waits for the prepared callback, which sees isNeedplay still
                    // true and calls play(). On failure a toast appears, the progress indicator is
                    // hidden, the play button and thumbnail return and isNeedplay is cleared.
                    MediaDownloader.INSTANCE.prepareMedia(it, 3) { complete, url ->
                        if (complete && !TextUtils.isEmpty(url)) {
                            progress.visibility = View.GONE
                            setPlayAndThumbVisable(true)
                            video_view.setVideoPath(url)
                        } else {
                            Toast.makeText(context, "视频文件下载失败", Toast.LENGTH_SHORT).show()
                            isNeedplay = false
                            progress.visibility = View.GONE
                            setPlayAndThumbVisable(true)
                        }
                    }
                }
            }
        }
    }
}
