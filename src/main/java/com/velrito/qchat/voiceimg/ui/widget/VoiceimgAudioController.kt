/*
 * Binds a play/pause button, a seek bar scaled 0 to 1000 and a duration label to a
 * VoiceimgAudioPlayControl handed in through setMediaPlayer; until that player is set, the toggle,
 * button and progress methods do nothing. A click first passes the path and online flag from
 * setPlayPath to AudioPlayer.INSTANCE.setContent, and playback is toggled only if that returns
 * true. While the player is playing, a runnable posted on this view keeps copying its position
 * into the bar. Reset, or hiding the view, removes that runnable, and dragging the bar seeks the
 * player.
 */
package com.velrito.qchat.voiceimg.ui.widget

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.voiceimg.AudioPlayer
import com.velrito.qchat.voiceimg.VoiceimgAudioPlayControl

class VoiceimgAudioController @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private var mPlayer: VoiceimgAudioPlayControl? = null
    private var audioPath = ""
    private lateinit var mRoot: View
    private var isOnline = false

    /**
     * Maps a drag back to milliseconds in Long arithmetic: with a 12000 ms duration, progress 250
     * gives 12000 * 250 / 1000 = 3000 ms.
     */
    private val mSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(bar: SeekBar, progress: Int, fromuser: Boolean) {
            if (!fromuser) {
                // We're not interested in programmatically generated changes to the progress bar's position.
                return
            }
            if (mPlayer != null) {
                val newposition = mPlayer!!.getDuration().toLong() * progress / 1000L
                mPlayer!!.seekTo(newposition.toInt())
            }
        }

        override fun onStartTrackingTouch(bar: SeekBar) {
        }

        override fun onStopTrackingTouch(bar: SeekBar) {
        }
    }

    /**
     * Reposts itself only while playing, timed for the next whole 100 ms of position: at 2350 ms
     * the delay is 100 - 50 = 50 ms.
     */
    private val mShowProgress = object : Runnable {
        override fun run() {
            val pos = setProgress()
            if (mPlayer != null && mPlayer!!.isPlaying()) {
                postDelayed(this, (100 - pos % 100)!!.toLong())
            }
        }
    }

    init {
        val inflater = LayoutInflater.from(context)
        mRoot = inflater.inflate(R.layout.view_video_controller, this, true)
        findViewById<ImageView>(R.id.start_button).setOnClickListener {
            clickPlayButton()
        }
        findViewById<SeekBar>(R.id.video_progress).setOnSeekBarChangeListener(mSeekListener)
        // Progress is kept in thousandths of the duration, the scale that setProgress and the seek
        // listener both rely on.
        findViewById<SeekBar>(R.id.video_progress).setMax(1000)
    }

    fun setPlayPath(path: String, time: Float, isOnline: Boolean) {
        audioPath = path
        this.isOnline = isOnline;
        // The Float's string form plus "s", so 12f shows as "12.0s".
        findViewById<TextView>(R.id.video_duration_end).setText("" + time + "s")
    }

    fun clickPlayButton() {
        // The click does nothing if AudioPlayer does not accept this path and controller.
        if (AudioPlayer.INSTANCE.setContent(audioPath, isOnline, this)) {
            this.startOrPause();
        }
    }

    private fun startOrPause() {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying()) {
                mPlayer!!.pause()
            } else {
                mPlayer!!.start()
            }
            updateStartButton()
            // Posts the polling runnable only if the toggle left the player playing.
            startProgress()
        }
    }

    private fun updateStartButton() {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying()) {
                findViewById<ImageView>(R.id.start_button)
                    .setImageResource(R.drawable.svg_voice_img_pause)
            } else {
                findViewById<ImageView>(R.id.start_button)
                    .setImageResource(R.drawable.svg_voiceimg_play)
            }
        }
    }

    /**
     * Stops polling and shows the bar at zero with the play icon; setProgress then redraws from
     * the player's current position if a player is set.
     */
    fun reset() {
        removeCallbacks(mShowProgress)
        findViewById<SeekBar>(R.id.video_progress).setProgress(0)
        setProgress()
        findViewById<ImageView>(R.id.start_button).setImageResource(R.drawable.svg_voiceimg_play)
    }

    fun onCompletion() {
        reset()
    }

    fun startPlay() {
        startOrPause()
    }

    private fun startProgress() {
        if (mPlayer != null) {
            setProgress()
            updateStartButton()
            if (mPlayer!!.isPlaying()) {
                // Update progress every 100 milliseconds
                post(mShowProgress)
            }
        }
    }

    /**
     * Returns the raw position in milliseconds, which the runnable uses for its delay. The bar
     * gets 1000 * position / duration, so 3000 of 12000 ms gives 250. A zero or negative duration
     * leaves the bar unchanged.
     */
    private fun setProgress(): Int {
        if (mPlayer == null) {
            return 0
        }
        val position = mPlayer!!.getCurrentPosition()
        val duration = mPlayer!!.getDuration()
        if (duration > 0) {
            val pos = 1000L * position / duration
            findViewById<SeekBar>(R.id.video_progress)
                .setProgress(pos.toInt())
        }
        return position
    }


    /**
     * Hiding stops the self-reposting runnable; showing restarts it only if the player is still
     * playing.
     */
    override fun onVisibilityChanged(changedView: View?, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            removeCallbacks(mShowProgress)
        } else {
            if (mPlayer != null && mPlayer!!.isPlaying()) {
                startProgress()
            }
        }
    }

    /**
     * Shows the new player's state straight away without starting it.
     */
    fun setMediaPlayer(player: VoiceimgAudioPlayControl) {
        mPlayer = player
        updateStartButton()
        setProgress()
    }

}
