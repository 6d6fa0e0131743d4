/*
 * Feeds a focus listener into an AudioFocusChangeHolder. Each startRecord call hands the holder a
 * fresh listener, which makes it abandon focus held for the previous listener. Focus changes are
 * not acted on here.
 */
package com.velrito.qchat.voice

import android.content.Context
import android.media.AudioManager

class AudioPlayerManager(private val context: Context)  {

    private val AudioFocusChangeHolder =
        AudioFocusChangeHolder()

    fun startRecord(){
        AudioFocusChangeHolder.initAudioFocus(context, OnAudioFocusChangeListener())
    }

    private fun changeAudioFocus(isAudioFocus: Boolean) {
    }

     class OnAudioFocusChangeListener : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
        }

    }

}
