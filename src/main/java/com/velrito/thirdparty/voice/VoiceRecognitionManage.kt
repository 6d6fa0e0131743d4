/*
 * Wraps the MSC SpeechRecognizer so that audio supplied by the caller, rather than the microphone,
 * is turned into text for an OnVoiceRecognitionListener. createUtility has to succeed once before
 * an instance is built. The constructor then reports engine init through initFail or initSuccess.
 * After that the caller runs startWriteAudio, pushes buffers through writeAudio, and ends with
 * stop or clean. Each partial result is parsed from JSON into plain text and passed to changeData;
 * the final one also triggers endVoiceRecognition, and SDK errors go to getDataFail.
 */
package com.velrito.thirdparty.voice

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.ErrorCode
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechError
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechUtility
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Utility class encapsulating the MSC {@link SpeechRecognizer}.
 */
class VoiceRecognitionManage(context: Context, private val listener: OnVoiceRecognitionListener) {

    companion object {
        /**
         * Shared by every instance. It is set only when createUtility gets a non-null utility, so
         * a failed attempt is retried on the next call.
         */
        private var isCreateUtility = false
        /**
         * MSC APPID.
         */
        private const val APPID = "YOUR_APPID"

        fun createUtility(context: Context){
            if (isCreateUtility) return
            val mSpeechUtility = SpeechUtility.createUtility(context, "appid=$APPID")
            if (mSpeechUtility != null) {
                isCreateUtility = true
            }
        }
    }


    /**
     * Initialize recognizer object.
     */
    private val speechRecognizer: SpeechRecognizer = SpeechRecognizer.createRecognizer(context, InitListener { code ->
        if (code != ErrorCode.SUCCESS) {
            listener.initFail(code)
        } else {
            listener.initSuccess()
        }
    })

    /**
     * Any running session is stopped first. setParam then clears and rebuilds the parameters.
     */
    fun startWriteAudio() {
        if (speechRecognizer.isListening) {
            speechRecognizer.stopListening()
        }
        setParam()
        // Audio is supplied through writeAudio instead of the microphone.
        speechRecognizer.setParameter(SpeechConstant.AUDIO_SOURCE, "-1")
        speechRecognizer.startListening(mRecognizerListener)
    }

    /**
     * Data arriving while the recognizer is not listening is dropped without any notice, including
     * after the SDK has ended the session on its own.
     */
    fun writeAudio(audioData : ByteArray,offsetInShorts : Int){
        if (speechRecognizer.isListening) {
            speechRecognizer.writeAudio(audioData,offsetInShorts,audioData.size)
        }
    }

    fun isListening() = speechRecognizer.isListening

    /**
     * Cancels the session, so no further results are delivered, and then tells the listener.
     */
    fun clean() {
        speechRecognizer.cancel()
        listener.clean()
    }

    fun stop(){
        if (speechRecognizer.isListening) {
            speechRecognizer.stopListening()
        }
    }

    /**
     * Get voice input data.
     */
    private val mRecognizerListener = object : RecognizerListener {

        override fun onBeginOfSpeech() {
        }

        // When the SDK detects the end of speech, stopping here makes the recognizer finish and
        // deliver its remaining results.
        override fun onEndOfSpeech() {
            speechRecognizer.stopListening()
        }

        // Results come in several pieces per session, and each piece holds only its own new text.
        // The caller has to join the pieces itself; isLast marks the final one.
        override fun onResult(recognizerResult: RecognizerResult?, isLast: Boolean) {
            if (null == recognizerResult)
                return
            listener.changeData(printResult(recognizerResult), isLast)
            if (isLast) listener.endVoiceRecognition()
        }

        override fun onError(speechError: SpeechError?) {
            if (null == speechError)
                return
            listener.getDataFail(speechError.getErrorDescription(), speechError.getErrorCode())
        }

        override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
            // Reserved interfaces.
        }

        override fun onVolumeChanged(volume: Int, data: ByteArray?) {
        }
    }

    /**
     * Decode the results returned by speech recognition.
     */
    private fun printResult(results: RecognizerResult): String {
        // The text of this piece, or an empty or partial string if the JSON does not parse.
        val text = JsonParser.parseIatResult(results.resultString)


        var sn: String? = null
        // Read the sn field in the json.
        try {
            val resultJson = JSONObject(results.getResultString())
            sn = resultJson.optString("sn")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return text
    }


    /**
     * Builds a cloud session for Mandarin Chinese with JSON results and punctuation. VAD_BOS and
     * VAD_EOS set how long silence may last before speech starts and after it ends before the
     * session closes.
     */
    fun setParam() {
        // Set parameters.
        // Clear previous settings.
        speechRecognizer.setParameter(SpeechConstant.PARAMS, null)
        speechRecognizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)

        // Set the return result format.
        speechRecognizer.setParameter(SpeechConstant.RESULT_TYPE, "json")
        speechRecognizer.setParameter(SpeechConstant.LANGUAGE, "zh_cn")
        speechRecognizer.setParameter(SpeechConstant.ACCENT, "mandarin")

        speechRecognizer.setParameter(SpeechConstant.VAD_BOS, "6000")

        // Set the punctuation.
        speechRecognizer.setParameter(SpeechConstant.ASR_PTT, "1")

        speechRecognizer.setParameter(SpeechConstant.VAD_EOS, "10000")
        // Set the audio format for storing recording.
        speechRecognizer.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")

    }

    private object JsonParser {

        /**
         * Joins the first candidate word of each entry in "ws". For example,
         * {"ws":[{"cw":[{"w":"ni"}]},{"cw":[{"w":"hao"}]}]} gives "nihao". Any parse error is
         * caught, and the words appended before it are still returned.
         */
        internal fun parseIatResult(json: String): String {
            val ret = StringBuilder()
            try {
                val tokener = JSONTokener(json)
                val joResult = JSONObject(tokener)
                val words = joResult.getJSONArray("ws")
                (0 until words.length())
                        .map { words.getJSONObject(it) }
                        .map { it.getJSONArray("cw").getJSONObject(0).getString("w") }
                        .forEach { ret.append(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return ret.toString()
        }
    }

    /**
     * Callbacks run on the SDK's threads. For init, results and errors, the callback reports the
     * SDK's integer code or description as given.
     */
    interface OnVoiceRecognitionListener {

        fun initFail(error: Int)

        fun updateLexiconFail(error: Int)

        fun startFail(error: Int)

        fun changeData(text: String, isLast: Boolean)

        fun getDataFail(errorString: String, errorCode: Int)

        fun clean()

        fun initSuccess()

        fun endVoiceRecognition()

        fun startSuccess()
    }

}
