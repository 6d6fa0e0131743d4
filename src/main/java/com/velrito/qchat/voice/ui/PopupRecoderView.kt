/*
 * Shows a popup that starts voice recording as soon as it is built, appends recognized text to an
 * editable field and forwards recognition events to an outer listener. When the inner recorder
 * reports a send, the popup swaps the recorder for a playback footer with the clip. The send
 * button passes the edited text and the recording path to the outer listener's onSend, then fires
 * onSendEvent. Callers control recording through start, stop and cancel, and call reset to show
 * the recorder again.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.widget.AudioPlayerView
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.voice.PopupRecordVoiceBean
import com.velrito.qchat.voice.PopupVoiceBean

class PopupRecoderView @JvmOverloads constructor(
    context: Context
) : ConstraintLayout(context), View.OnClickListener {
    init {
        View.inflate(context, R.layout.send_voice_popup_window, this)
        // Recording starts during construction, before the outer recoderListener can be set, so
        // any callback arriving earlier is skipped by the safe calls.
        findViewById<CustomizeRecorderView>(R.id.recoder).startRecord()
        findViewById<CustomizeRecorderView>(R.id.recoder).recoderListener = object: CustomizeRecorderView.RecorderListener {
            override fun onRecognitionDataFail(
                errorString: String,
                errorCode: Int
            ) {
                recoderListener?.onRecognitionDataFail(errorString, errorCode)
                // A failure also ends the session for the outer listener, with empty text.
                recoderListener?.onFinish("")
            }

            // The inner onFinish is ignored; the outer onFinish is fired from onSend and from the
            // failure path instead.
            override fun onFinish(str: String) {

            }
            override fun onRecognitionData(text: String, b: Boolean) {
                recoderListener?.onRecognitionData(text, b)
                // Each result is appended, so partial recognitions build up in the field and the
                // user can still edit them.
                findViewById<EditText>(R.id.content).append(text)
            }
            override fun onSend(recognitionText: String, voiceFilePath: String) {
                recoderListener?.onFinish(recognitionText)
                val bean = PopupVoiceBean(
                    recognitionText,
                    (findViewById<CustomizeRecorderView>(R.id.recoder).getTime() / 1000).toInt()
                )
                findViewById<AudioPlayerView>(R.id.audio_play).setMessage(bean)
                if (bean.duration > 15) {
                    findViewById<AudioPlayerView>(R.id.audio_play).setType(
                        1,
                        bean.duration
                    )
                } else {
                    findViewById<AudioPlayerView>(R.id.audio_play).setType(
                        2,
                        bean.duration
                    )
                }
                findViewById<RelativeLayout>(R.id.footer).setVisibility(View.VISIBLE)
                // INVISIBLE rather than GONE keeps the recorder's space in the layout.
                findViewById<CustomizeRecorderView>(R.id.recoder).setVisibility(View.INVISIBLE)
            }
        }
        findViewById<LargeButton>(R.id.send).setOnClickListener(this)
        findViewById<LargeButton>(R.id.cancel).setOnClickListener(this)
    }

    var onSendEvent: View.OnClickListener? = null
    var onCancelEvent: View.OnClickListener? = null
    var recoderListener: CustomizeRecorderView.RecorderListener? = null
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.send -> {
                // The outer onSend receives the edited field text, not the raw recognition text.
                recoderListener?.onSend(
                    findViewById<EditText>(R.id.content).getText().toString(),
                    findViewById<CustomizeRecorderView>(R.id.recoder).path
                )
                onSendEvent?.onClick(v)
            }
            R.id.cancel -> {
                onCancelEvent?.onClick(v)
            }
        }
    }
    val time: Long
        get() = findViewById<CustomizeRecorderView>(R.id.recoder).getTime()
    val isRecording: Boolean
        get() = findViewById<CustomizeRecorderView>(R.id.recoder).isRecording()

    fun cancel()
    {
        findViewById<CustomizeRecorderView>(R.id.recoder).cancelRecord()
    }
    fun start()
    {
        findViewById<CustomizeRecorderView>(R.id.recoder).startRecord()
    }
    fun stop()
    {
        // stop finishes through sendRecord, while cancel uses cancelRecord.
        findViewById<CustomizeRecorderView>(R.id.recoder).sendRecord()
    }
    /**
     * Reverses the view swap made in onSend and clears the clip and text, but does not restart
     * recording.
     */
    fun reset() {
        findViewById<RelativeLayout>(R.id.footer).setVisibility(View.INVISIBLE)
        findViewById<CustomizeRecorderView>(R.id.recoder).setVisibility(View.VISIBLE)
        findViewById<AudioPlayerView>(R.id.audio_play).setMessage(PopupVoiceBean("", 0))
        findViewById<EditText>(R.id.content).setText("")
    }

    var model: PopupRecordVoiceBean? = null
        set(value) {
            // A null model clears neither field explicitly; it passes null to both views.
            field = value
            findViewById<TextView>(R.id.name).setText(model?.name())
            findViewById<RoundedImageView>(R.id.avatar).loadForAvatar(model?.icon)
        }
}
