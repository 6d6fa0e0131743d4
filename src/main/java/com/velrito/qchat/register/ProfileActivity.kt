/*
 * Lets a user finish registration by choosing an avatar and a nickname, then registering the
 * number that was passed in. Avatars come from two places. One is a horizontal list of bundled
 * asset images. The other is a media picker: it posts the chosen path as an EventBus event, and
 * ProfileCropActivity then crops it. customPath is the shared state between the two. A crop result
 * sets it, enables the edit button and clears the list selection, while picking a list item clears
 * it again. On OK, getAvatarFile turns the current choice into a File, copying assets into the
 * temp dir if needed, and passes it to the account manager.
 */
package com.velrito.qchat.register

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.View
import android.widget.Toast
import com.velrito.qchat.MainActivity
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.getTempDir
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.photo.SingleSelectMediaActivity
import kotlinx.android.synthetic.main.activity_profile.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.io.File
import java.io.FileOutputStream

class ProfileActivity : BaseActivity(), View.OnClickListener {

    companion object {
        /**
         * Action string given to the media picker and matched in onEventBus to recognise an event
         * that carries a picked file path.
         */
        const val EVENT_SELECT_AVATAR = "event_select_avatar"

        /**
         * Shared by the picker launch and both crop launches; onActivityResult handles only this
         * code.
         */
        private const val REQUEST_CODE_CROP = 1
        /**
         * Prefix that turns an asset file name into a loadable URI; getAvatarFile strips it again
         * to get the asset-relative name.
         */
        private const val ASSET_FILE = "file:///android_asset/avatar/"
    }

    private lateinit var number: String
    private lateinit var adapter: ProfileAdapter
    /**
     * Full asset URIs in adapter order, so images[i] is the item at adapter position i.
     */
    private val images = ArrayList<String>()
    /**
     * Count of fully visible items, measured on the first arrow click once layout exists; -1 means
     * not yet measured. If items 0..4 are fully visible, it becomes 5.
     */
    private var pageItems: Int = -1
    /**
     * Path of the cropped custom avatar; while null, the list selection is the avatar.
     */
    private var customPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // A saved value wins after recreation; otherwise the number comes from the launching
        // intent.
        number = savedInstanceState?.getString("number") ?: intent.getStringExtra("number")
        initPictureRv()
        // Preview starts on whatever item the adapter reports as selected, so it matches the list.
        ImageLoader.loadImage(avatar, this, adapter.getItem(adapter.selectedPosition))
        et_user_name.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable?) {
                btn_ok.setStatus(if (s != null && s.trim().isEmpty()) 2 else 0)
            }

        })
        // Edit stays disabled until a crop result exists, since there is nothing to re-crop yet.
        btn_edit.setImageResource(R.drawable.svg_no_edit)
        btn_edit.isEnabled = false

        back.setOnClickListener(this)
        btn_camera.setOnClickListener(this)
        btn_edit.setOnClickListener(this)
        btn_ok.setOnClickListener(this)
        list_left.setOnClickListener {
            val lm = picture_list.layoutManager as LinearLayoutManager
            if (pageItems < 0) {
                pageItems = lm.findLastCompletelyVisibleItemPosition() - lm.findFirstCompletelyVisibleItemPosition() + 1
            }
            val first = lm.findFirstCompletelyVisibleItemPosition()
			if (first == 0) {
				return@setOnClickListener
			}
            // Scrolls back one page, clamped at 0: with first=7 and pageItems=5 it scrolls to 2.
            picture_list.smoothScrollToPosition(Math.max(first - pageItems, 0))
        }
        list_right.setOnClickListener {
            val lm = picture_list.layoutManager as LinearLayoutManager
            if (pageItems < 0) {
                pageItems = lm.findLastCompletelyVisibleItemPosition() - lm.findFirstCompletelyVisibleItemPosition() + 1
            }
            val last = lm.findLastCompletelyVisibleItemPosition()
			if (last == picture_list.adapter!!.itemCount - 1) {
				return@setOnClickListener
			}
            // Scrolls forward one page, clamped to the last index: with last=9, pageItems=5 and 12
            // items it scrolls to 11.
            picture_list.smoothScrollToPosition(Math.min(last + pageItems, adapter.itemCount - 1))
        }

        // Registered here and unregistered in onDestroy, so picker events reach this screen for
        // its whole lifetime.
        EventBus.getDefault().register(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null && requestCode == REQUEST_CODE_CROP && resultCode == Activity.RESULT_OK) {
            val path = data.getStringExtra("path")
            customPath = path
            if (path != null) {
                ImageLoader.loadImage(avatar, this, path)
                btn_edit.setImageResource(R.drawable.svg_edit)
                btn_edit.isEnabled = true
                // Deselects the list so getAvatarFile takes the customPath branch.
                adapter.select(-1)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        // Read back in onCreate after recreation.
        outState?.putString("number", number)
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_SELECT_AVATAR -> {
                val path = event.obj1 as? String
				if (path != null) {
					// Videos are rejected by file extension with a toast; any other path goes to
					// cropping, whose result returns through onActivityResult.
					if (path.endsWith("mp4", ignoreCase = true)) {
						Toast.makeText(this, "不能使用视频", Toast.LENGTH_SHORT).show()
					} else {
						ProfileCropActivity.launch(this, path, true, REQUEST_CODE_CROP)
					}
				}
            }
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> onBackPressed()

            R.id.btn_camera -> {
                SingleSelectMediaActivity.launch(this, EVENT_SELECT_AVATAR, true, false, REQUEST_CODE_CROP, true)
            }
            
            R.id.btn_edit -> {
                if (!customPath.isNullOrEmpty()) {
                    // Re-crops the current custom image; the new result replaces customPath.
                    ProfileCropActivity.launch(this, customPath!!, true, REQUEST_CODE_CROP)
                }
            }

            R.id.btn_ok -> {
                // Locks the inputs while the request runs, so the form cannot be submitted twice.
                setUiEnabled(false)
                et_user_name.hideKeyboard()
                val nickName = et_user_name.text.toString()
                // On success the callback opens MainActivity and closes this screen; otherwise it
                // re-enables the UI. Any message is shown in both cases.
                accountManager.register(number, nickName, getAvatarFile()) { success, msg ->
                    if (success) {
                        startActivity(Intent(this@ProfileActivity, MainActivity::class.java))
                        finish()
                    } else {
                        setUiEnabled(true)
                    }

                    if (msg != null) {
                        Toast.makeText(this@ProfileActivity, msg, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun initPictureRv() {
        adapter = ProfileAdapter(this) {
            selectPicture(it)
        }

        picture_list.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
		// A zero change duration removes the change animation when the selection highlight moves.
		picture_list.itemAnimator!!.changeDuration = 0
        picture_list.adapter = adapter
		picture_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
			override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
				// Arrows are refreshed only when scrolling stops, because visible positions are
				// final by then.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					showListLeftOrRight()
				}
			}
		})

        // init pictures
        for (file in assets.list("avatar")) {
            // The order returned by assets.list fixes both adapter positions and indices into
            // images.
            images.add("$ASSET_FILE$file")
        }
        adapter.addAll(images)

        // Starting arrow state assumes the list opens at its left edge.
        list_left.visibility = View.INVISIBLE
        list_right.visibility = View.VISIBLE
    }

	private fun showListLeftOrRight() {
		val lm = picture_list.layoutManager as LinearLayoutManager
		val first = lm.findFirstCompletelyVisibleItemPosition()
		val last = lm.findLastCompletelyVisibleItemPosition()
		val count = picture_list.adapter!!.itemCount

		// With 12 items: first=0,last=4 shows right only; first=7,last=11 shows left only;
		// first=3,last=7 shows both. The else case covers every item fitting on screen, which
		// shows neither.
		when {
			first == 0 && last != count - 1 -> {
				list_left.visibility = View.INVISIBLE
				list_right.visibility = View.VISIBLE
			}

			last == count - 1 && first != 0 -> {
				list_left.visibility = View.VISIBLE
				list_right.visibility = View.INVISIBLE
			}

			first != 0 -> {
				list_left.visibility = View.VISIBLE
				list_right.visibility = View.VISIBLE
			}

			else -> {
				list_left.visibility = View.INVISIBLE
				list_right.visibility = View.INVISIBLE
			}
		}
	}

    private fun selectPicture(position: Int) {
        // A custom avatar exists, so the user must confirm before a preset replaces it; doWork
        // runs only on OK.
        if (customPath != null) {
            val dialog = NormalDialog()
            dialog.backgroundColor = R.color.color_transparent_yellow
            dialog.okText = "确定"
            dialog.cancelText = "取消"
            dialog.titleText = "友情提醒"
            dialog.contentText = "应用预设头像将删除您之前设置的头像哦"
            dialog.okEvent = {
                doWork(position)
            }

            dialog.show(supportFragmentManager, "")
        } else {
            doWork(position)
        }
    }

    private fun doWork(position: Int) {
        // Clearing customPath makes getAvatarFile use the list selection again.
        customPath = null
        ImageLoader.loadImage(avatar, this, adapter.getItem(position))
        adapter.select(position)
        btn_edit.isEnabled = false
        btn_edit.setImageResource(R.drawable.svg_no_edit)
    }

    private fun getAvatarFile(): File {
        if (customPath != null) {
            return File(customPath!!)
        } else {
            val position = adapter.selectedPosition
            // Strips the URI prefix to get the asset-relative name, used both for the temp file
            // and for assets.open.
            val path = images[position].replace(ASSET_FILE, "")
            val dst = File("${getTempDir()}/$path")
            // A copy made earlier is reused, because the same asset name always maps to the same
            // temp file.
            if (dst.exists()) {
                return dst
            } else {
                dst.createNewFile()
                try {
                    assets.open("avatar/$path").use { `is` ->
                        FileOutputStream(dst).use { os ->
                            var count: Int
                            val buf = ByteArray(1024)
                            // Copies in 1 KB chunks until read returns -1 at end of stream.
                            count = `is`.read(buf)
                            while (count != -1) {
                                os.write(buf, 0, count)
                                count = `is`.read(buf)
                            }

                            os.flush()
                        }
                    }
                } catch (e: Exception) {
                    dst.delete()
                    throw e
                }

                return dst
            }
        }
    }

    private fun setUiEnabled(enabled: Boolean) {
        et_user_name.isEnabled = enabled
        btn_camera.isEnabled = enabled
        btn_edit.isEnabled = enabled && customPath != null
        btn_edit.setImageResource(if (enabled && customPath != null) R.drawable.svg_edit else R.drawable.svg_no_edit)
        btn_ok.setStatus(if (enabled) 0 else 1)
        if (enabled) {
            // The label is restored only when re-enabling; disabling leaves the text unchanged.
            btn_ok.text = "OK"
        }
    }

}
