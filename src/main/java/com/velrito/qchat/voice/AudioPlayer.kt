/*
 * Plays one audio clip at a time from a path or URL through a shared singleton and reports to a
 * listener. start stops any previous clip and prepares the new one asynchronously. Once prepared,
 * it begins playback and a polling thread that pushes position and duration to the listener until
 * the player field stops referring to that clip. Completion and stop both clear the player and
 * listener fields, which ends the polling. Separate methods route output to the speakerphone or
 * the earpiece through AudioManager and record the choice in configManager.audioPlayerMode.
 */
package com.velrito.qchat.voice

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.manager.account.configManager

class AudioPlayer {
    /**
     * prepared fires before the previous clip is stopped, and start fires after playback begins.
     * progress is called from the polling thread, not the main thread. completion fires on a
     * natural end, and stop fires when stop() releases the player.
     */
    interface AudioPlayerListener{
        fun prepared()
        fun start() {}

        fun stop()

        fun progress(progress: Int,duration:Int)


        fun completion()
    }

    /**
     * Nested holder object gives lazy, thread-safe creation of INSTANCE on first access through
     * JVM class initialisation.
     */
    private object Singleton {
        val value = AudioPlayer()
    }
    companion object {
        val INSTANCE =
            Singleton.value
    }
   val audioManager : AudioManager = QChatApplication.INSTANCE.getSystemService(Context.AUDIO_SERVICE)as AudioManager

    private var player: MediaPlayer? = null

    private var thread: Thread? = null

    private var audioPlayerListener: AudioPlayerListener? = null

    fun start(audioPlayerListener: AudioPlayerListener, currentAudio: String) {
        audioPlayerListener.prepared()
        stop()
        val player = MediaPlayer()
        player.setDataSource(currentAudio)
        // Fields are cleared before release, so the polling loop's identity check fails and its
        // thread exits.
        player.setOnCompletionListener {
            this.audioPlayerListener?.completion()
            this.player = null
            this.audioPlayerListener = null
            player.release()
        }
        player.setOnPreparedListener {
            player.start()
            this.audioPlayerListener?.start()
            // Polls every 40 ms, about 25 updates a second, and ends once player no longer refers
            // to this clip after completion, stop or a new start.
            val thread = Thread(Runnable {
                while (this.player === player) {
                    try {
                        // If the player is released between the loop check and this call, the
                        // IllegalStateException is swallowed and the next check ends the loop.
                        this.audioPlayerListener?.progress(getCurrentProgress(),getDuration())
                    } catch (e: IllegalStateException) {
                    }
                    Thread.sleep(40)
                }
            })
            thread.start()
            this.thread = thread
        }
        player.prepareAsync()
        // Assigned after prepareAsync; a later stop() releases it even if it is not yet
        // playing.
        this.player = player
        this.audioPlayerListener = audioPlayerListener
    }

    /**
     * Returns 0 whenever nothing is playing, including while paused or still preparing.
     */
    fun getCurrentProgress():Int{
        val player = player
        return if (player != null && player.isPlaying)
            player.currentPosition
        else 0
    }

    /**
     * Returns 1 when not playing, so together with the 0 from getCurrentProgress a
     * position/duration ratio comes out as 0/1 = 0.
     */
    fun getDuration():Int{
        val player = player
        return if (player != null && player.isPlaying)
            player.duration
        else 1
    }

    /**
     * Ignored unless the clip is currently playing, so a paused clip cannot be seeked.
     */
    fun seekTo(msec: Int){
        val player = player
        if (player != null && player.isPlaying) {
            player.seekTo(msec)
        }
    }

    fun stop() {
        val player = player
        // Any current player is released, whether playing, paused or still preparing.
        if (player != null) {
            if (player.isPlaying) player.stop()
            player.reset()
            player.release()
            // The old listener is notified before it is cleared. Clearing player also ends the
            // polling thread.
            audioPlayerListener?.stop()
            this.player = null
            this.audioPlayerListener = null
        }
    }

    /**
     * Sets normal mode, turns the speakerphone on, raises the music stream to its maximum volume
     * and records mode 0. Any exception is swallowed and leaves the mode unrecorded.
     */
    private fun changeToSpeaker(){
       try {
           audioManager.mode= AudioManager.MODE_NORMAL
           val curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
           val maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
           //设置最大音量
           if (!audioManager.isSpeakerphoneOn){
               audioManager.isSpeakerphoneOn=true
           }
           audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVol, 0)
           configManager.audioPlayerMode = 0
       }catch (e:Exception){

       }
    }

    /**
     * Only turns the speakerphone off. Neither the mode nor configManager is changed.
     */
    private fun changeToHeadset(){
        audioManager.isSpeakerphoneOn= false
    }

    /**
     * Communication mode with the speaker off sends output to the earpiece. Records mode 2.
     */
    private fun changeToReceiver(){
        audioManager.isSpeakerphoneOn=false
        audioManager.mode= AudioManager.MODE_IN_COMMUNICATION
        configManager.audioPlayerMode = 2
      
    }

    /**
     * While playing, the clip is paused around the switch so it resumes from the same position on
     * the new route.
     */
    fun changeToSpeakerMode(){
        val player = player
        if (player != null && player.isPlaying) {
            player.pause()
            changeToSpeaker()
            player.start()
        }else{
            changeToSpeaker()
        }
    }

    fun changeToReceiverMode(){
        val player = player
        if (player != null && player.isPlaying) {
            player.pause()
            changeToReceiver()
            player.start()
        }else{
            changeToReceiver()
        }

    }

}
