/*
 * Manages audio focus through the system AudioManager. On API 26 (O) and later it uses an
 * AudioFocusRequest; on older versions it uses the listener-based calls. initAudioFocus must run
 * first: it fetches the AudioManager, abandons any focus held for the previous listener, and
 * stores the new listener, plus a built request on O and later. changeAudioFocus then requests or
 * abandons focus using that stored state, and returns early if init never ran.
 */
package com.velrito.qchat.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build

class AudioFocusChangeHolder {

    private var mAudioManager: AudioManager? = null
    private var mAudioFocusRequest: AudioFocusRequest? = null
    private var mAfChangeListener: AudioManager.OnAudioFocusChangeListener? = null

    fun initAudioFocus(context: Context, changeListener: AudioManager.OnAudioFocusChangeListener) {
        mAudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        mAudioManager?.let { audioMan ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Any focus from the previous request is abandoned before the request is replaced,
                // so calling init again does not leave the old request registered with the system.
                if (mAudioFocusRequest != null && mAfChangeListener != null) {
                    mAudioManager?.abandonAudioFocusRequest(mAudioFocusRequest!!)
                }
                mAfChangeListener = changeListener

                // Permanent gain for media playback. Accepting delayed gain lets the system answer
                // with a delayed result and hand over focus later through the listener.
                mAudioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                    setAudioAttributes(
                        AudioAttributes.Builder().run {
                            setUsage(AudioAttributes.USAGE_MEDIA)
                            setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            build()
                        })
                    setAcceptsDelayedFocusGain(true)
                    setOnAudioFocusChangeListener(mAfChangeListener)
                    build()
                }
            } else {
                if (mAfChangeListener != null)
                    mAudioManager?.abandonAudioFocus(mAfChangeListener!!)
                mAfChangeListener = changeListener
            }

        }
    }

    /**
     * 申请与放音焦点
     * 适合外放
     */
    fun changeAudioFocus(isAudioFocus: Boolean) {
        mAudioManager ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (isAudioFocus)
                mAudioManager?.requestAudioFocus(mAudioFocusRequest)
            else
                mAudioManager?.abandonAudioFocusRequest(mAudioFocusRequest!!)
        } else {
            if (isAudioFocus)
                // Older versions request transient gain on the music stream, unlike the permanent
                // gain built for O and later.
                mAudioManager?.requestAudioFocus(
                    mAfChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                )
            else
                mAudioManager?.abandonAudioFocus(mAfChangeListener!!)

        }
    }


}
