/*
 * Shows a media item's image, its audio controller and its read-only text, and lets the user edit
 * that text and send it back to the launching activity. Callers start it through launch, which
 * packs the media as a Serializable extra and requests a result. Tapping the edit icon switches
 * the toolbar into edit mode, and the back icon switches it out again. The hasChanged flag, which
 * only the finish button sets, decides in onBackPressed whether the edited text is returned with
 * RESULT_OK or the screen is cancelled.
 */
package com.velrito.qchat.voiceimg.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import com.github.chrisbanes.photoview.PhotoView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.showKeyboard
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.voiceimg.AudioPlayer
import com.velrito.qchat.voiceimg.model.VoiceimgMediaModel
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgAudioController

import java.io.Serializable

class VoiceimgPreviewActivity : BaseActivity(), View.OnClickListener {
    companion object {
        val EXTRA_VOICEIMG_MEDIA: String = "extra_voiceimg_media"
        val EXTRA_CONTENT_EDIT_RESULT = "extra_content_edit_result"

        /**
         * The caller receives the outcome in onActivityResult under the given code, with the
         * edited text under EXTRA_CONTENT_EDIT_RESULT only when the result is RESULT_OK.
         */
        fun launch(context: Activity, media: VoiceimgMediaModel, code: Int) {
            val intent = Intent(context, VoiceimgPreviewActivity::class.java)
            intent.putExtra(EXTRA_VOICEIMG_MEDIA, media as Serializable)
            context.startActivityForResult(intent, code)
        }
    }

    lateinit private var media: VoiceimgMediaModel
    /**
     * This flag is set only by the finish button and is read by onBackPressed to choose the
     * result.
     */
    private var hasChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceimg_preview)

        // This cast throws if the extra is absent or has another type, so the activity should be
        // started through launch.
        media = intent.getSerializableExtra(EXTRA_VOICEIMG_MEDIA) as VoiceimgMediaModel

        val photo = findViewById<PhotoView>(R.id.photo)

        photo.loadImage(media.filePath)

        findViewById<EditText>(R.id.voice_text).setText(media.audioText)
        // The text starts read-only, and only the edit button enables it.
        findViewById<EditText>(R.id.voice_text).isEnabled = false

        // With no audio path the controller is hidden; otherwise it is attached to the shared
        // AudioPlayer instance before being shown.
        if (TextUtils.isEmpty(media.audioPath)) {
            findViewById<VoiceimgAudioController>(R.id.voice).visibility = View.GONE
        } else {
            AudioPlayer.INSTANCE.changeController(findViewById<VoiceimgAudioController>(R.id.voice))
            findViewById<VoiceimgAudioController>(R.id.voice).visibility = View.VISIBLE
        }

        findViewById<LargeButton>(R.id.finish).setOnClickListener(this)
        findViewById<ImageView>(R.id.back).setOnClickListener(this)
        findViewById<ImageView>(R.id.close).setOnClickListener(this)
        findViewById<ImageView>(R.id.edit).setOnClickListener(this)

        findViewById<EditText>(R.id.voice_text).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The limit is inclusive, so 100 characters keep finish enabled while 101 disable
                // it and show a toast.
                if (s.length > 100) {
                    findViewById<LargeButton>(R.id.finish).isEnabled = false
                    QChatToast.getInstance().show("不能大于100字")
                } else {
                    findViewById<LargeButton>(R.id.finish).isEnabled = true

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Marking the change here makes onBackPressed return the current text instead of
            // cancelling.
            R.id.finish -> {
                hasChanged = true
                onBackPressed()
            }
            R.id.close -> {
                onBackPressed()
            }
            // Entering edit mode swaps edit and close for finish and back, and enables the text
            // with the keyboard shown.
            R.id.edit -> {
                findViewById<EditText>(R.id.voice_text).isEnabled = true
                findViewById<EditText>(R.id.voice_text).showKeyboard()
                findViewById<ImageView>(R.id.edit).visibility = View.GONE
                findViewById<LargeButton>(R.id.finish).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.close).visibility = View.GONE
                findViewById<ImageView>(R.id.back).visibility = View.VISIBLE
            }
            // Leaving edit mode keeps whatever was typed, but that text is returned only if finish
            // is pressed later.
            R.id.back -> {
                findViewById<ImageView>(R.id.edit).visibility = View.VISIBLE
                findViewById<LargeButton>(R.id.finish).visibility = View.GONE
                findViewById<ImageView>(R.id.close).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.back).visibility = View.GONE
                findViewById<EditText>(R.id.voice_text).isEnabled = false
                findViewById<EditText>(R.id.voice_text).hideKeyboard()
            }
        }
    }

    /**
     * Every exit path, whether the system back key, close or finish, passes through here, so the
     * result is always set before the activity closes.
     */
    override fun onBackPressed() {
        if (hasChanged) {
            setResult(RESULT_OK, Intent().putExtra(EXTRA_CONTENT_EDIT_RESULT, findViewById<EditText>(R.id.voice_text).text.toString()))
        } else {
            setResult(Activity.RESULT_CANCELED)
        }
        super.onBackPressed()

    }
}
