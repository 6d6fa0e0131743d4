/*
 * Collects feedback text, optional phone and QQ entries and up to four images, then uploads the
 * images and sends everything through ApiHelper.feedback. Pictures arrive as PhotoModel lists over
 * EventBus and appear in a horizontal RecyclerView, whose extra trailing tile opens the
 * FeedBackImageSelector fragment. The send button calls onClick, which checks the text, shows
 * progress and passes the adapter's image paths to post. post dismisses progress in every case and
 * closes the screen only when the server call succeeds. The EventBus registration in onCreate is
 * paired with the unregistration in onDestroy.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.FeedBackImageSelector
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.hideKeyboard
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.manager.media.MediaUploader
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.feedback
import com.velrito.qchat.photo.model.PhotoModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class FeedbackActivity : BaseActivity(), View.OnClickListener {

    /**
     * Inner adapter, so its holders can read maxImgCount and open the selector fragment.
     */
    private val adapter = ImageSelectAdapter()

    /**
     * Cap on selected images; once the item count reaches it, the adapter stops showing the add
     * tile.
     */
    private var maxImgCount = 4

    /**
     * Created once per activity and reused: showSelector adds it on first use and only shows it
     * after that, while onBackPressed hides it.
     */
    private val fragment = FeedBackImageSelector.newInstance(ACTION_FEEDBACK_IMAGE_SELECT,
                                                                "确定",
                                                                4, true, false, false)

    override fun onClick(v: View?) {
        val content = findViewById<EditText>(R.id.edit_feedback)
        val n = content.text.toString()
        // Empty text returns before showProgress is called, so no progress indicator is left on
        // screen; contact and QQ may be empty.
        if (n.isEmpty()) {
            QChatToast.getInstance().show("内容不能为空")
            return
        }

        showProgress("")

        // Null photo data becomes an empty string, so paths always has one entry per selected
        // image.
        val paths = adapter.items.map { it.data ?: "" }

        val contact = findViewById<EditText>(R.id.phone).text.toString()
        val qq = findViewById<EditText>(R.id.qq).text.toString()

        post(n, contact, qq, paths)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        initViews()

        EventBus.getDefault().register(this)
    }

    /**
     * Delivered on the main thread, so the adapter can be reset directly; any other action is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "action_feedback_image_selecttest" -> {
                // Replaces the whole list rather than appending, so the event's list defines the
                // full selection.
                adapter.reset(event.obj1 as List<PhotoModel>)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    /**
     * With images, each path is uploaded inside a background block, and the request is sent from
     * whichever upload callback reports last. Without images, the request goes out at once with an
     * empty list.
     */
    private fun post(content: String, contact: String, qq: String, paths: List<String>) {
        var j = 0

        val p_list = ArrayList<String>()
        if (paths.isNotEmpty()) {
            doAsync({
                runOnUiThread {
                    dismissProgress()
                    Toast.makeText(this@FeedbackActivity, "发送失败", Toast.LENGTH_SHORT).show()
                }
            }) {
                paths.forEach { s ->
                    val m = MediaFactory.createForImage(s)
                    MediaUploader.INSTANCE.uploadMedia(m) { _, origin, _, _, _ ->
                        if (origin.isNotEmpty()) {
                            p_list.add(origin)
                        }

                        // send the feedback once every upload has reported back
                        j++
                        if (j == paths.size) {
                            // The result handling matches the no-image branch. The qualified
                            // this@FeedbackActivity is needed because a plain this here refers to
                            // the Anko async context, not the activity.
                            ApiHelper.INSTANCE.feedback(content, contact, qq, p_list) { res, s ->
                                dismissProgress()

                                if (res == ApiResult.SUCCESSFUL) {
                                    val t = Toast.makeText(this@FeedbackActivity, "发送成功", Toast.LENGTH_SHORT)
                                    t.show()
                                    // The activity closes only on success; on failure it stays
                                    // open with the entered text.
                                    finish()
                                } else {
                                    // Shows the server's message when there is one, otherwise a
                                    // default failure text.
                                    val t = Toast.makeText(this@FeedbackActivity, s ?: "发送失败", Toast.LENGTH_SHORT)
                                    t.show()
                                }
                            }
                        }
                    }
                }
            }
        } else {
            ApiHelper.INSTANCE.feedback(content, contact, qq, p_list) { res, s ->
                dismissProgress()

                if (res == ApiResult.SUCCESSFUL) {
                    val t = Toast.makeText(this, "发送成功", Toast.LENGTH_SHORT)
                    t.show()
                    finish()
                } else {
                    val t = Toast.makeText(this, s ?: "发送失败", Toast.LENGTH_SHORT)
                    t.show()
                }
            }
        }
    }

    private fun initViews() {
        val rv = findViewById<RecyclerView>(R.id.error_images)
        // Horizontal strip of thumbnails, followed by the add tile.
        rv.layoutManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        rv.adapter = adapter

        findViewById<LargeButton>(R.id.send).setOnClickListener(this)

        val title = findViewById<TitleBar>(R.id.titleView)
        title.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(view: View) {
                super.onTitleLeftClick(view)
                finish()
            }
        })
    }

    override fun onBackPressed() {
        // While the selector fragment is visible, Back hides it instead of leaving the activity.
        if (fragment.isVisible) {
            supportFragmentManager.beginTransaction().hide(fragment).commit()
        } else {
            super.onBackPressed()
        }
    }

    private fun showSelector() {
        val content = findViewById<EditText>(R.id.edit_feedback)
        // The keyboard is hidden from all three fields so it does not stay over the selector,
        // which is added on top of the content view.
        content.hideKeyboard()
        val p = findViewById<EditText>(R.id.phone)
        p.hideKeyboard()
        val qq = findViewById<EditText>(R.id.qq)
        qq.hideKeyboard()

        // Adding a fragment instance that is already added throws an exception, so every open
        // after the first only shows it.
        if (fragment.isAdded.not()) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
        } else {
            supportFragmentManager.beginTransaction().show(fragment).commit()
        }
    }

    companion object {
        const val ACTION_FEEDBACK_IMAGE_SELECT = "action_feedback_image_select"
    }

    inner class ImageSelectAdapter : BaseAdapter<PhotoModel, ImageSelectAdapter.Holder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageSelectAdapter.Holder {
            return Holder(layoutInflater.inflate(R.layout.item_feedback_image_selector, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(position)
        }

        override fun getItemId(position: Int): Long {
            // fixed id for the trailing "add" item
            if(itemCount == items.size + 1 && position == itemCount - 1) {
                return 1234
            }
            return super.getItemId(position)
        }

        override fun getItemCount(): Int {
            // Example: 2 images give 3 rows, with the add tile at position 2; 4 images give 4 rows
            // and no add tile.
            return if (items.size >= maxImgCount) items.size else items.size + 1
        }

        inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
            val iv = itemView?.findViewById<ImageView>(R.id.iv)
            val unselect = itemView?.findViewById<ImageView>(R.id.unselect)

            override fun onClick(v: View?) {
                when (v?.id) {
                    R.id.iv -> {
                        // Only the trailing add tile opens the selector; taps on image thumbnails
                        // do nothing.
                        if (adapterPosition == items.size) {
                            showSelector()
                        }
                    }
                    R.id.unselect -> {
                        // The item is read before it is removed, so the event carries the image
                        // being removed.
                        EventBus.getDefault().post(Event("event_action_pic_unselect", adapter.getItem(adapterPosition)))

                        adapter.remove(adapterPosition)
                    }
                }
            }

            init {
                iv?.setOnClickListener(this)
                unselect?.setOnClickListener(this)
            }

            fun bind(position: Int) {
                // position == items.size marks the add tile, which shows the add icon and hides
                // the remove button.
                if (position == items.size) {
                    iv?.setImageResource(R.drawable.ic_svg_feedback_add)
                    unselect?.visibility = View.GONE
                } else {
                    iv?.loadImage(getItem(position).data)

                    unselect?.visibility = View.VISIBLE
                }
            }
        }
    }
}
