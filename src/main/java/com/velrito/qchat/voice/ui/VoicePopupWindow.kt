/*
 * Shows a recording panel in a popup and stops the recording on its own after a fixed time. show()
 * hands the model to the recorder, clears the recognition flag, restarts the recorder and starts a
 * one-shot timer whose tick calls stop(). The recorder's callbacks drive the rest: recognition
 * callbacks set isRecognitionSuccess, onFinish checks length and that flag, and onSend builds an
 * audio message for the session named by model. Dismissing the popup disposes the timer and
 * cancels the recorder, so nothing fires after the popup has closed.
 */
package com.velrito.qchat.voice.ui

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.voice.PopupRecordVoiceBean
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 录音弹窗，录音满时长后自动停止
 */
class VoicePopupWindow : PopupWindow {

    /**
     * Recording cap in milliseconds (60 000), used as the timer delay in show().
     */
    private val DURATION = 60 * 1000L
    private var recorder: PopupRecoderView? = null
    var model: PopupRecordVoiceBean? = null
    /**
     * Set by the recognition callbacks, cleared at each show(), read in onFinish.
     */
    private var isRecognitionSuccess = false
    /**
     * Subscription of the current auto-stop timer, kept so that dismiss or a later show() can
     * cancel it.
     */
    var disposable: Disposable? = null

    constructor(context: Context, w: Int, h: Int) : super(context) {
        recorder = PopupRecoderView(context)
        contentView = recorder
        // Measuring with no limits fills in contentView.measuredHeight, which show() needs to
        // place the popup above the anchor.
        contentView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        width = if (w == ViewGroup.LayoutParams.WRAP_CONTENT)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            w
        height = if (h == ViewGroup.LayoutParams.WRAP_CONTENT)
            ViewGroup.LayoutParams.WRAP_CONTENT
        else
            h

        recorder?.onCancelEvent = View.OnClickListener { dismiss() }
        recorder?.onSendEvent = View.OnClickListener { dismiss() }
        setBackgroundDrawable(ColorDrawable())
        isFocusable = true
        isOutsideTouchable = true
        // Without the dispose, a timer left over from a closed popup would still call stop() on
        // the recorder.
        setOnDismissListener {
            disposable?.dispose()
            recorder?.cancel()
        }
        recorder?.recoderListener = object : CustomizeRecorderView.RecorderListener {
            override fun onRecognitionDataFail(errorString: String, errorCode: Int) {
                isRecognitionSuccess = false
            }

            override fun onRecognitionData(text: String, flag: Boolean) {
                isRecognitionSuccess = true
            }

            override fun onSend(recognitionText: String, voiceFilePath: String) {
                // Length falls back to 0 when the recorder is gone.
                val msg = MediaFactory.createForAudio(File(voiceFilePath), recognitionText, recorder?.time ?: 0)
                // Nothing is sent unless a model is set and its sessionId resolves to a session; a
                // failure toast appears only when send returns false.
                model?.let {
                    val session = sessionManager.getSession(model?.sessionId)
                    session?.let {
                        if (!messageManager.send(listOf(msg), session)) {
                            context?.let {
                                Toast.makeText(it, "发送失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }

            override fun onFinish(result: String) {
                // The length check comes first, so a very short take shows the too-short message
                // rather than the no-speech one.
                if (recorder!!.time < 1000) {
                    QChatToast.getInstance().show(R.string.error_audio_record_time_is_short)
                    dismiss()
                    return
                }
                if (!isRecognitionSuccess) {
                    QChatToast.getInstance().show("您没有说话")
                    dismiss()
                    return
                }
            }
        }
    }

    fun stop() {
        Log.e("VoiceDebug", "stopstopstopstop")
        recorder?.stop()
    }

    fun show(anchor: View?) {
        recorder?.model = model
        isRecognitionSuccess = false
        recorder?.reset()
        recorder?.start()
        // Disposes any timer still running from an earlier show(), so one popup never has two
        // timers calling stop().
        disposable.let {
            if (disposable != null && !disposable!!.isDisposed)
                disposable?.dispose()
        }
        // Emits a single value after DURATION; the last observeOn puts onNext, and so stop(), on
        // the main thread.
        Observable.timer(DURATION, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Observer<Long> {
                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        disposable = d
                    }

                    override fun onNext(t: Long) {
                        Log.e("VoiceDebug", "onNext")
                        stop()
                    }

                    override fun onError(e: Throwable) {
                    }

                })

        // With a null anchor the location stays 0,0, so dy is 0 and the throw below is never
        // reached.
        val location = IntArray(2) { 0 }
        anchor?.getLocationInWindow(location)
        val y = location[1]
        // If the anchor sits below the top third of the screen, the popup is lifted by its own
        // height plus the anchor's height so it ends right above the anchor. Example: third = 600,
        // anchor y = 900, popup 300, anchor 100 gives dy = 400, so the popup spans 600 to 900.
        val dy = if (y > DeviceUtils.getHeight() / 3) {
            contentView.measuredHeight + (anchor?.measuredHeight ?: throw NullPointerException())
        } else 0
        showAsDropDown(anchor, -width, -dy)
    }
}
