/*
 * Lists the preset avatars bundled in the app's "avatar" asset folder in a horizontal strip,
 * previews the tapped one in the large avatar view, and on confirmation hands it on as a local
 * file. Taps reach selectPicture through the adapter callback. The arrow buttons page the strip by
 * a page size measured on first use, and each idle scroll updates which arrows show. Confirming
 * the dialog copies the chosen asset to the temp directory, posts it as an "event_update_avatar"
 * Event, and returns to AccountDetailsActivity. Callers should start it through launch so the
 * current-avatar extra exists.
 */
package com.velrito.qchat.account.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.getTempDir
import com.velrito.qchat.common.util.ImageLoader
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.register.ProfileAdapter

import java.io.File
import java.io.FileOutputStream

import kotlinx.android.synthetic.main.activity_update_avatar.*

import org.greenrobot.eventbus.EventBus

class UpdateAvatarActivity : BaseActivity(), View.OnClickListener {

    private val images = arrayListOf<String>()
    /**
     * Items per arrow-click page, measured lazily as the last fully visible position plus one; -1
     * means not measured yet. For example, if positions 0 to 4 are fully visible, this becomes 5.
     */
    private var pageItems = -1

    // 记录原有的头像
    private lateinit var currentAvatar: String

    private lateinit var adapter: ProfileAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_avatar)

        // Saved state wins over the intent extra, so a recreated activity keeps the value it had
        // rather than rereading the launch extra.
        currentAvatar = savedInstanceState?.getString(EXTRA_CURRENT_AVATAR) ?: intent.getStringExtra(EXTRA_CURRENT_AVATAR)

        // Must run before the preview load below, because that load reads the lateinit adapter.
        initPictureRv()
        // 加载选中位置的头像
        ImageLoader.loadImage(avatar, this, adapter.getItem(adapter.selectedPosition))
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        btn_ok.setOnClickListener(this)

        list_left.setOnClickListener{
            val layoutManager = picture_list.layoutManager as LinearLayoutManager

            if (pageItems < 0) {
                val lastItem = layoutManager.findLastCompletelyVisibleItemPosition()
                pageItems = lastItem + 1
            }

            // Pages back by one page, clamped at 0. With pageItems 5, a first item of 7 scrolls to
            // 2, and a first item of 3 scrolls to 0. Nothing happens when the strip already starts
            // at 0.
            val firstItem = layoutManager.findFirstCompletelyVisibleItemPosition()
            if (firstItem == 0) {
                return@setOnClickListener
            }
            picture_list.smoothScrollToPosition(Math.max(firstItem - pageItems, 0))
        }

        list_right.setOnClickListener{
            val layoutManager = picture_list.layoutManager as LinearLayoutManager

            if (pageItems < 0) {
                val lastItem = layoutManager.findLastCompletelyVisibleItemPosition()
                pageItems = lastItem + 1
            }

            val lastItem = layoutManager.findLastCompletelyVisibleItemPosition()

            // With 20 items, a last visible item of 12 and pageItems 5, this scrolls to min(17,
            // 19) = 17. Nothing happens when the final item is already fully shown.
            if (lastItem == picture_list.adapter!!.itemCount - 1) {
                return@setOnClickListener
            }

            picture_list.smoothScrollToPosition(Math.min(lastItem + pageItems, adapter.itemCount - 1))
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putString(EXTRA_CURRENT_AVATAR, currentAvatar)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            // Nothing is applied until the user presses OK in the dialog.
            R.id.btn_ok -> run {

                // 更新头像后，选中的头像的文件路径为：getAvatarFile()
                val dialog = NormalDialog().apply {
                    backgroundColor = R.color.color_transparent_yellow
                    okText = "确定"
                    cancelText = "取消"
                    titleText = "友情提醒"
                    contentText = "应用预设头像将删除您之前设置的头像哦"
                    okEvent = ({
                        // The event carries the copied temp file, not the asset URI.
                        EventBus.getDefault().post(Event("event_update_avatar", getAvatarFile()))

                        val intent = Intent(this@UpdateAvatarActivity, AccountDetailsActivity::class.java)
                        // With CLEAR_TOP plus SINGLE_TOP, a running AccountDetailsActivity has the
                        // activities above it finished, including this one, and receives the
                        // intent in onNewIntent instead of being recreated.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        startActivity(intent)
                    })
                }
                dialog.show(supportFragmentManager, "")
            }
        }
    }

    private fun initPictureRv() {

        adapter = ProfileAdapter(this, this@UpdateAvatarActivity::selectPicture)
        picture_list.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        // Turns off the change animation, so rebinding items on a selection change redraws them
        // without a fade.
        picture_list.itemAnimator!!.changeDuration = 0
        picture_list.adapter = adapter

        picture_list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    showListLeftOrRight()
                }
            }
        })

        // Each asset name gets the android_asset URI prefix so ImageLoader can load it directly.
        // getAvatarFile strips the prefix again.
        for (image in assets.list("avatar")) {
            images.add(ASSET_FILE + image)
        }

        adapter.addAll(images)

        // Starting arrow state assumes the strip begins at position 0 with more items to the
        // right.
        list_left.visibility = View.INVISIBLE
        list_right.visibility = View.VISIBLE
    }

    /**
     * Each arrow shows only while there is more to scroll that way. For example, with 10 items and
     * 0 to 4 fully visible, the left arrow hides and the right arrow shows.
     */
    private fun showListLeftOrRight() {
        val layoutManager = picture_list.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstCompletelyVisibleItemPosition()
        val last = layoutManager.findLastCompletelyVisibleItemPosition()

        if (first == 0 && last != picture_list.adapter!!.itemCount - 1) {
            list_left.visibility = View.INVISIBLE
            list_right.visibility = View.VISIBLE
        } else if (last == picture_list.adapter!!.itemCount - 1 && first != 0) {
            list_left.visibility = View.VISIBLE
            list_right.visibility = View.INVISIBLE
        } else if (last != picture_list.adapter!!.itemCount - 1 && first != 0) {
            list_left.visibility = View.VISIBLE
            list_right.visibility = View.VISIBLE
        } else if (last == picture_list.adapter!!.itemCount - 1 && first == 0) {
            list_left.visibility = View.INVISIBLE
            list_right.visibility = View.INVISIBLE
        }
    }

    /**
     * Updates the preview first, then marks the adapter selection that getAvatarFile reads later.
     */
    private fun selectPicture(pos: Int) {
        ImageLoader.loadImage(avatar, this, adapter.getItem(pos))
        adapter.select(pos)
    }

    fun getAvatarFile(): File {
        val pos = adapter.selectedPosition
        // The position indexes images, which was passed to adapter.addAll in the same order, so
        // both lists stay aligned.
        val fileName = images[pos].replace(ASSET_FILE, "")
        val tempFile = File(getTempDir().path + "/" + fileName)
        // A copy made earlier is returned as is, so each avatar is copied only once.
        if (tempFile.exists()) {
            return tempFile
        }
        tempFile.createNewFile()
        try {
            assets.open("avatar/" + fileName).use { inputStream ->
                FileOutputStream(tempFile).use { fos ->

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    val buffer = ByteArray(1024)
                    var len = inputStream.read(buffer)
                    while (len != -1) {
                        fos.write(buffer, 0, len)
                        len = inputStream.read(buffer)
                    }
                    fos.flush()
                }
            }
        } catch (e: Exception) {
            tempFile.delete()
            throw e
        }
        return tempFile
    }

    companion object {

        private const val EXTRA_CURRENT_AVATAR = "extra_current_avatar"
        /**
         * Used both to build the list URIs and to recover plain asset file names from them.
         */
        private const val ASSET_FILE = "file:///android_asset/avatar/"

        /**
         * Puts the current avatar in the extra that onCreate reads on first launch.
         */
        fun launch(activity: Activity, currentAvatar: String) {
            val intent = Intent(activity, UpdateAvatarActivity::class.java)
            intent.putExtra(EXTRA_CURRENT_AVATAR, currentAvatar)
            activity.startActivity(intent)
        }
    }
}
