/*
 * Settings screen where five switches mirror boolean flags held by configManager and one row
 * deletes cached files. initData first sets each switch from its stored flag. Only afterwards does
 * initClick attach the listeners that write every toggle straight back to configManager. Clearing
 * the cache runs on a background thread and then shows a toast on the UI thread.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.support.v7.widget.SwitchCompat
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.common.getTempDir
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.configManager

import kotlinx.android.synthetic.main.activity_setting.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class SettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initData()
        initClick()
    }


    /**
     * Each switch is found by its id and paired with exactly one configManager flag, and the same
     * pairing must hold in initClick.
     */
    private fun initData() {
        findViewById<SwitchCompat>(R.id.allow_auto_load_video_to_voice_image).apply {
            isChecked = configManager.autoPlayVideoForVoiceImg
        }
        findViewById<SwitchCompat>(R.id.allow_auto_load_video_to_pull_image).apply {
            isChecked = configManager.autoPlayVideoForCircle
        }
        findViewById<SwitchCompat>(R.id.allow_auto_load_voice_to_voice_image).apply {
            isChecked = configManager.autoPlayAudioForVoiceImg
        }
        findViewById<SwitchCompat>(R.id.allow_auto_load_voice_to_pull_image).apply {
            isChecked = configManager.autoPlayAudioForCircle
        }
        findViewById<SwitchCompat>(R.id.allow_auto_save_file_when_use_camera).apply {
            isChecked = configManager.autoSaveFileToAlbumWhenUseCanera
        }
    }

    /**
     * Listeners are attached only after initData, so setting the initial isChecked values does not
     * write back to configManager.
     */
    private fun initClick() {

        titleView.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }

            // The right title button is accepted and ignored.
            override fun onTitleRightClick(v: View) {

            }

        })

        // Each change is stored at once, so no save step exists when the screen closes.
        findViewById<SwitchCompat>(R.id.allow_auto_load_video_to_voice_image).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                configManager.autoPlayVideoForVoiceImg = isChecked
            }
        }
        findViewById<SwitchCompat>(R.id.allow_auto_load_video_to_pull_image).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                configManager.autoPlayVideoForCircle = isChecked
            }
        }
        findViewById<SwitchCompat>(R.id.allow_auto_load_voice_to_voice_image).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                configManager.autoPlayAudioForVoiceImg = isChecked
            }
        }
        findViewById<SwitchCompat>(R.id.allow_auto_load_voice_to_pull_image).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                configManager.autoPlayAudioForCircle = isChecked
            }
        }
        findViewById<SwitchCompat>(R.id.allow_auto_save_file_when_use_camera).apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                configManager.autoSaveFileToAlbumWhenUseCanera = isChecked
            }
        }
        findViewById<TextItemView>(R.id.clear_cache).apply {
            setOnClickListener {
                // The deletion runs off the main thread because recursive file deletion can take a
                // while on large caches.
                this@SettingActivity.doAsync {
                    // deleteRecursively removes each directory together with its contents. Its
                    // Boolean result is ignored, so the toast appears even if some files remain,
                    // and a null temp or external cache directory is skipped.
                    this@SettingActivity.getTempDir().deleteRecursively()
                    cacheDir?.deleteRecursively()
                    externalCacheDir?.deleteRecursively()
                    uiThread {
                        QChatToast.getInstance().show("已清理缓存")
                    }
                }
            }
        }

    }

}
