/*
 * Drives a play/pause button and a seek bar for a VoiceimgMediaPlayControl attached with
 * setMediaPlayer. The bar runs from 0 to 1000 as a fraction of the player's duration. User drags
 * are scaled to a seek position, and while the player plays, a self-reposting runnable copies the
 * position back onto the bar. onPrepared refreshes the button icon and starts that loop, while
 * reset and hiding the view stop it. Without a player, the toggle and the progress updates do
 * nothing.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar

import com.velrito.qchat.R
import com.velrito.qchat.voiceimg.VoiceimgMediaPlayControl

import kotlinx.android.synthetic.main.view_video_controller.view.*

/**
 * 语音贴图 播放控制器
 *
 */
class VoiceimgMediaController @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) :
        ConstraintLayout(context, attrs, defStyleAttr) {
    private var mPlayer: VoiceimgMediaPlayControl? = null

    private val mSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            // Only user drags seek; otherwise the bar updates made by setProgress would seek the
            // player back to where it already is.
            if (!fromuser) return
            mPlayer?.let {
                val duration = it.getDuration()
                // Progress counts thousandths of the duration: duration 30000 and progress 250
                // give 30000*250/1000 = 7500.
                val newposition = duration * progress.toLong() / 1000L
                it.seekTo(newposition.toInt())
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {}
        override fun onStopTrackingTouch(bar: SeekBar) {}
    }

    private val mShowProgress = object : Runnable {
        override fun run() {
            val pos = setProgress()
            mPlayer?.let {
                if (it.isPlaying()) {
                    // The delay lands the next update on the next multiple of 100 in position, so
                    // pos 1234 waits 66. The loop ends on its own once the player stops playing.
                    postDelayed(this, (100 - pos % 100).toLong())
                }
            }
        }
    }

    private lateinit var mRoot: View

    init {
        // Attaches the layout to this view, so the synthetic view references below resolve against
        // it.
        mRoot = LayoutInflater.from(context).inflate(R.layout.view_video_controller, this, true)
        start_button.let {
            it.setOnClickListener { playOrPause() }
        }
        // Starts with the pause icon; updatePausePlay corrects it once a player is set.
        start_button.setImageResource(R.drawable.svg_voice_img_pause)
        video_progress.apply {
            this.setOnSeekBarChangeListener(mSeekListener)
            // 1000 steps, matching the scaling in the seek listener and in setProgress.
            this.max = 1000
        }
    }

    fun playOrPause() {
        doPauseResume()
    }

    private fun doPauseResume() {
        val player = mPlayer
        if (player != null) {
            if (player.isPlaying()) {
                player.pause()
            } else {
                player.start()
            }
            // Refreshes the icon and restarts the progress loop after the toggle.
            onPrepared()
        }
    }

    fun onPrepared() {
        updatePausePlay()
        showProgress()
    }

    private fun updatePausePlay() {
        mPlayer?.let {
            if (it.isPlaying()) {
                start_button.setImageResource(R.drawable.svg_voice_img_pause)
            } else {
                start_button.setImageResource(R.drawable.svg_voiceimg_play)
            }
        }
    }

    fun setDurationText(time: Float) {
        // Shows the value as given with an s suffix, so 3.5 becomes 3.5s.
        video_duration_end.text = time.toString() + "s"
    }

    fun reset() {
        removeCallbacks(mShowProgress)
        video_progress.progress = 0
        // With a player attached and a positive duration, this overwrites the zero with the
        // player's actual position.
        setProgress()
        start_button.setImageResource(R.drawable.svg_voiceimg_play)
    }

    private fun showProgress() {
        setProgress()
        val player = mPlayer
        if (player != null && player.isPlaying()) {
            post(mShowProgress)
        }
    }

    /**
     * set the progress
     *
     * @return the current position
     */
    private fun setProgress(): Int {
        mPlayer?.let {
            val pos = it.getCurrentPosition()
            val duration = it.getDuration()
            // The bar is skipped when the duration is not positive, which avoids dividing by zero;
            // the position is still returned. For example, pos 4500 and duration 9000 give 500.
            if (duration > 0) {
                // use long to avoid overflow
                val pos_long = pos * 1000L / duration
                video_progress.progress = pos_long.toInt()
            }
            return pos
        }
        return 0
    }

    override fun onVisibilityChanged(changedView: View?, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            // Stops the update loop when the view is hidden. Becoming visible again does not
            // restart it; onPrepared or a toggle does.
            removeCallbacks(mShowProgress)
        }
    }

    fun setMediaPlayer(player: VoiceimgMediaPlayControl) {
        mPlayer = player
        // Syncs the icon and the bar once, but does not start the update loop.
        updatePausePlay()
        setProgress()
    }


}
