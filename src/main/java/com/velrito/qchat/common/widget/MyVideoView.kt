/*
 * Wraps a VideoView with a thumbnail, a play button, a loading indicator and a custom progress bar
 * into one player view. A caller sets one data model, and startVideo turns it into a local file
 * path, either directly or through MediaDownloader, then hands it to start. A 100 ms runnable
 * moves the bar while the video plays. Dragging the bar pauses, seeks and resumes through the
 * seek-complete listener. Completion, hiding the window and detaching all return the view to its
 * thumbnail-and-play-button state.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import com.velrito.qchat.R
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.circle.CircleCheckImageAndVideoActivity.VideoOrImageModel
import com.velrito.qchat.manager.media.MediaDownloader
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.voiceimg.model.VIContentModel
import kotlinx.android.synthetic.main.layout_video_view.view.*

class MyVideoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    // The last path given to setVideoPath, so start can tell a resume of the same file from a new
    // one.
    private var filePath: String? = null
    // Set when the user drags the bar, so that only a seek caused by the drag restarts playback.
    private var isPauseForChangeProgress = false
    //as video
    private var videoData: Any? = null
    private var videoListener: VideoListener? = null
    // Reschedules itself only while the video is playing, so pausing or finishing ends the loop.
    // Position 3000 of 12000 ms sets the bar to 25f.
    private val runnable = object : Runnable {
        override fun run() {
            if (video.isPlaying) {
                progress_bar.setProgress(100f * video.currentPosition / video.duration)
                postDelayed(this, 100)
            }
        }
    }

    init {
        View.inflate(context, R.layout.layout_video_view, this)
        progress_bar.visibility = View.GONE

        play_video.setOnClickListener {
            startVideo()
        }
        progress_bar.setOnProgressBarListener(object : VideoProgressBar.OnProgressBarListener {
            override fun start() {
                startVideo()
            }

            override fun stop() {
                pause()
                play_video.visibility = View.VISIBLE
            }

            override fun changeProgress(prosress: Float) {
                isPauseForChangeProgress = true
                pause()
                // The bar's value is multiplied by the duration in milliseconds, so 0.25 with 8000
                // ms seeks to 2000 ms.
                video.seekTo((prosress * video.duration).toInt())
            }

        })
        video.setOnCompletionListener {
            removeCallbacks(runnable)
            video_thumb.visibility = View.VISIBLE
            play_video.visibility = View.VISIBLE
            progress_bar.setProgress(0f)
            progress_bar.visibility = View.GONE
            progress_bar.stop()
            //延迟隐藏视频
            video.postDelayed(object : Runnable {
                override fun run() {
                    video.visibility = View.GONE
                }
            }, 10)
        }
        video.setOnPreparedListener {
            //视频开始渲染时显示视频
            it.setOnInfoListener { _, what, _ ->
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)  {
                    showVideo()
                    removeCallbacks(runnable)
                    postDelayed(runnable, 100)
                }
                true
            }
            //调节progress后，继续播放
            it.setOnSeekCompleteListener {
                if(isPauseForChangeProgress){
                    isPauseForChangeProgress = false
                    startVideo()
                }
            }
        }
    }

    private fun showVideo() {
        video_thumb.visibility = View.GONE
        play_video.visibility = View.GONE
        // Passes whole seconds by integer division, so 12500 ms becomes 12.
        progress_bar.setVideoSize(video.duration / 1000)
        progress_bar.visibility = View.VISIBLE
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Resets the controls and stops the ticker when the window is hidden.
        if (visibility == View.GONE) {
            removeCallbacks(runnable)
            video_thumb.visibility = View.VISIBLE
            play_video.visibility = View.VISIBLE
            progress_bar.setProgress(0f)
            progress_bar.visibility = View.GONE
            progress_bar.stop()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopVideo()
    }

    fun startVideo() {
        // Copied into a local so the smart casts in the branches below hold.
        val o = videoData

        // The loading indicator stays visible until the download callback reports back; on failure
        // it is hidden and nothing plays.
        progressBar.visibility = View.VISIBLE
        video.visibility = View.VISIBLE
        play_video.visibility = View.GONE
        //准备播放的视频
        if(o is MessageModel){
            MediaDownloader.INSTANCE.prepareMessage(o,{ success: Boolean, filePath: String? ->
                progressBar.visibility = View.GONE
                if(success){
                    start(filePath)
                }
            })
        }else if(o is VideoOrImageModel){
            // Only the first video of the moment is played.
            val video = o.circleMoment.videos!![0]
            MediaDownloader.INSTANCE.prepareMedia(video, 3,{ success: Boolean, filePath: String? ->
                progressBar.visibility = View.GONE
                if(success){
                    start(filePath)
                }
            })
        }else if(o is PhotoModel){
            // A PhotoModel already carries a local path, so no download is needed.
            progressBar.visibility = View.GONE
            start(o.data)
        }else if(o is VIContentModel){
            MediaDownloader.INSTANCE.prepareMedia(o, 3, { success: Boolean, filePath: String? ->
                progressBar.visibility = View.GONE
                if(success){
                    start(filePath)
                }
            })
        }
    }

    fun start(filePath: String?) {
        //修改视频播放uri
        if (!filePath.equals(this@MyVideoView.filePath)) {
            video.setVideoPath(filePath)
        }
        video.start()
        progress_bar.start()
        postDelayed(runnable, 100)
        this@MyVideoView.filePath = filePath
        videoListener?.onStart()
    }

    // Skips VideoView.pause when not playing, but still stops the bar and ticker and notifies the
    // listener.
    fun pause() {
        if (video.isPlaying) {
            video.pause()
        }
        progress_bar.stop()
        removeCallbacks(runnable)
        videoListener?.onPause()
    }

    // Releases the player and restores the thumbnail, as the completion listener does.
    private fun stopVideo(){
        videoListener?.onStop()
        video.stopPlayback()
        removeCallbacks(runnable)
        video_thumb.visibility = View.VISIBLE
        play_video.visibility = View.VISIBLE
        progress_bar.setProgress(0f)
        progress_bar.visibility = View.GONE
        progress_bar.stop()
        //延迟隐藏视频
        video.postDelayed(object : Runnable {
            override fun run() {
                video.visibility = View.GONE
            }
        }, 10)
    }

    // Each overload replaces any earlier data; nothing plays until startVideo is called.
    fun setVideoData(videoData: MessageModel) {
        this.videoData = videoData
    }

    fun setVideoData(videoData: VideoOrImageModel) {
        this.videoData = videoData

    }

    fun setVideoData(videoData: PhotoModel) {
        this.videoData = videoData
    }

    fun setVideoData(videoData: VIContentModel) {
        this.videoData = videoData
    }

    fun setVideoListener(videoListener: VideoListener) {
        this.videoListener = videoListener
    }

    // Expects the bar to sit in this FrameLayout, so its layout params can be cast; requestLayout
    // applies the new margin.
    fun setProgressBarBottom(bottom: Int) {
        (progress_bar.layoutParams as FrameLayout.LayoutParams).bottomMargin = bottom
        progress_bar.requestLayout()
    }

    val videoThumb: ImageView get() = video_thumb
    val play: ImageView get() = play_video

    // Every method has an empty default, so implementers override only the events they need.
    interface VideoListener {
        fun onPause() {

        }

        fun onStart() {

        }

        fun onStop() {

        }
    }
}
