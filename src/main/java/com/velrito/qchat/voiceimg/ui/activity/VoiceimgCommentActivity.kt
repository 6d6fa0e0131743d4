/*
 * Shows one voice-image post with its likes and a threaded list of comments, and lets the user
 * like the post or write comments and replies. The post id travels in the launch intent.
 * initCommentContent reads the post from voiceimgManager, fills the header through
 * initVoiceimgContent, then groups the comments into threads on a background thread and hands a
 * flat, ordered list to CommentAdapter on the UI thread. Liking and commenting call the manager
 * and then request a refetch. The screen itself is rebuilt only when an event with action
 * event_voiceimg_info_changed arrives.
 */
package com.velrito.qchat.voiceimg.ui.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.TextAppearanceSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.launch
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.toMomentTime
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.voiceimg.model.VICommentModel
import com.velrito.qchat.voiceimg.model.VoiceimgModel
import com.velrito.qchat.voiceimg.ui.widget.StarAvatarView

import kotlin.comparisons.compareValues

import kotlinx.android.synthetic.main.activity_voiceimg_comment.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

class VoiceimgCommentActivity : BaseActivity() {

    companion object {
        val EXTRA_VOICEIMG_ID = "extra_voiceimg_id"
        fun launch(context: Context, id: String) {
            val intent = Intent(context, VoiceimgCommentActivity::class.java).apply {
                // CLEAR_TOP together with SINGLE_TOP removes any activities above an existing
                // instance of this screen and reuses that instance instead of stacking a new copy.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(EXTRA_VOICEIMG_ID, id)
            }
            context.startActivity(intent)
        }
    }

    private lateinit var model : VoiceimgModel
    /**
     * Inner-class adapter, so it is created with the activity and can call openInputComment and
     * read model.
     */
    private var adapter = CommentAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_voiceimg_comment)
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        initCommentContent()
        // A zero change duration means items rebound after a reset do not cross-fade.
        comment_content.itemAnimator!!.changeDuration = 0
        comment_content.layoutManager = LinearLayoutManager(this)
        // Turns off the list's own nested-scroll dispatch, so it takes no part in a parent's
        // scroll coordination.
        comment_content.isNestedScrollingEnabled = false
        comment_content.adapter = adapter
        // Registered only after the views and adapter exist, so an early event cannot rebuild a
        // half-built screen; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this)
    }

    // A launch for another post that reuses this instance shows that post.
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        initCommentContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onVoiceimgUpdatedEvent(event: Event) {
        // Any other Event action is ignored.
        if(event.action == "event_voiceimg_info_changed"){
            initCommentContent()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initCommentContent() {
        // If the manager has no post for this id, the method does nothing and the current views
        // stay as they are.
        val vid =  intent.getStringExtra(EXTRA_VOICEIMG_ID)
        val voiceimg = voiceimgManager.getVoiceimg(vid)
        if (voiceimg != null){
            model = voiceimg
            initVoiceimgContent()
            // The list is cleared at once and refilled later on the UI thread, so it is briefly
            // empty; it stays empty when comments is null.
            adapter.clear()
            val datas= mutableListOf<VICommentModel>()
            // The "all N comments" header and its divider are shown only when there is at least
            // one comment.
            if (model.comments == null || model.comments.isNullOrEmpty()){
                comment_count_text.visibility = View.GONE
                divider2.visibility = View.GONE
            }else{
                comment_count_text.visibility = View.VISIBLE
                comment_count_text.text = "全部${model.comments!!.size}条评论"
                divider2.visibility = View.VISIBLE
            }
            model.comments?.let { comments ->
                doAsync {
                    // Group every root comment with all replies in its thread
                    val commentMap = LinkedHashMap<VICommentModel, ArrayList<VICommentModel>>()
                    // First pass: every comment without an originComment is a thread root, and its
                    // list starts with the root itself at index 0.
                    for (i in comments){
                        if (i.originComment == null){
                            commentMap.put(i, arrayListOf(i))
                        }
                    }
                    // Second pass: for each root, every comment whose origin chain leads to that
                    // root is appended. The cost is roots times comments times chain depth.
                    for (i in commentMap){
                        for (j in comments){
                            if (isReply(comments, j, i.key.id)){
                                commentMap[i.key]?.add(j)
                            }
                        }
                    }
                    // Roots are ordered newest first; roots created at 100 and 200 come out as
                    // 200, then 100. Roots created at the same time are ordered by id, so both stay.
                    val sort= commentMap.toSortedMap(compareByDescending<VICommentModel> { it.createdTime }.thenBy { it.id })
                    for (i in sort){
                        val c = i.value[0]
                        val reply = mutableListOf<VICommentModel>()
                        if (i.value.size > 1){
                            // Replies follow their root, also newest first. For root A at 200 with
                            // replies a1 at 250 and a2 at 300, the rows are A, a2, a1.
                            reply.addAll(i.value.subList(1, i.value.size).sortedWith(Comparator { p0, p1 -> compareValues(p1.createdTime, p0.createdTime) }))
                        }
                        datas.add(c)
                        datas.addAll(reply)
                    }
                    // The adapter is touched only on the main thread.
                    uiThread {
                        adapter.reset(datas)
                    }
                }
            }
        }
    }

    // Follows the chain of origin comments to see whether it leads to rootId
    fun isReply(comments: List<VICommentModel>, comment: VICommentModel, rootId : String): Boolean {
        // A direct reply matches at once. Otherwise the parent is looked up by id and the check
        // repeats. For example, c3→c2→c1 with root c1 gives c3, then c2, whose origin is c1, so
        // the result is true. A missing parent ends the walk with false.
        if (comment.originComment == rootId) return true
        var parent = comments.firstOrNull { it.id == comment.originComment }
        if (parent != null) return isReply(comments, parent, rootId)
        return false
    }

    private fun initVoiceimgContent() {
        val content = model.contents
        if (content != null){
            // The media area is filled only when the post has contents.
            media_content.setContent(model.id, content)
        }
        message.text = model.text
        // The listeners are reassigned on each rebuild and replace the earlier ones.
        comment.setOnClickListener {
            openInputComment(model)
        }
        val stared = findViewById<ImageView>(R.id.star)
        stared.setOnClickListener {
            starVoiceimg(model)
        }
        // With no likes, the avatar strip is hidden and the star is gray. Otherwise the star is
        // black only when the current account's phone is among the likes.
        if (model.likes == null) {
            findViewById<StarAvatarView>(R.id.star_avatars).visibility = View.GONE
            stared.imageTintList = ColorStateList.valueOf(Color.GRAY)
        } else {
            if (model.likes!!.contains(accountManager.currentAccount!!.phone)) {
                setStarState(true)
            } else {
                setStarState(false)
            }
            findViewById<StarAvatarView>(R.id.star_avatars).visibility = View.VISIBLE
            findViewById<StarAvatarView>(R.id.star_avatars).setStaredAvatars(model.likes!!)
            findViewById<StarAvatarView>(R.id.star_avatars).setOnClickListener{
                StaredListActivity.launch(this, model.likes!!)
            }
        }
        // Tapping the avatar strip likes the post when the current account has not liked it yet,
        // and otherwise lists who liked it.
        findViewById<StarAvatarView>(R.id.star_avatars).setOnClickListener {
            if (!model.likes!!.contains(accountManager.currentAccount!!.phone))
                starVoiceimg(model)
            else
                StaredListActivity.launch(this, model.likes!!)
        }
    }

    private fun starVoiceimg(model: VoiceimgModel) {
        // Without an account, a placeholder phone is used; it only serves the local already-liked
        // check.
        val phone = accountManager.currentAccount?.phone ?: "error"
        // An existing like is caught locally, and no request is sent.
        if (model.likes != null && model.likes!!.contains(phone)) {
            Toast.makeText(this, "已经赞过了", Toast.LENGTH_SHORT).show()
            return
        }
        // The progress indicator is dismissed in the callback on both the success path and the
        // failure path.
        showProgress("正在处理...")
        voiceimgManager.likeVoiceimg(model) { success, message ->
            if (success) {
                // The refetch callback is empty; the screen updates only through the event
                // subscriber.
                voiceimgManager.getVoiceimg(model.id) { s1, m1 -> }
                Toast.makeText(this, "点赞成功", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, message ?: "点赞失败", Toast.LENGTH_SHORT).show()
            }
            dismissProgress()
        }
    }

    private fun setStarState(stard: Boolean) {
        // Black marks a post the user has liked, and gray marks one they have not.
        if (stard) {
            findViewById<ImageView>(R.id.star).imageTintList = ColorStateList.valueOf(Color.BLACK)
        } else {
            findViewById<ImageView>(R.id.star).imageTintList = ColorStateList.valueOf(Color.GRAY)
        }
    }

    /**
     * A null commnet means a top-level comment. A non-null one makes this a reply: the hint names
     * that comment's sender, and the comment is passed on to sendVoiceimgComment.
     */
    fun openInputComment(model : VoiceimgModel, commnet : VICommentModel? = null) {
        val dialog = EditCommentDialog()
        if (commnet != null)
            dialog.hintStr = "回复 ${friendManager.getFriend(commnet.sender).displayName}:"
        // The dialog closes as soon as sending starts, without waiting for the result.
        dialog.setListener {
            showProgress("正在处理...")
            voiceimgManager.sendVoiceimgComment(it, model.id, commnet) { success, message ->
                if (success) {
                    voiceimgManager.getVoiceimg(model.id) { s1, m1 -> }
                    Toast.makeText(this@VoiceimgCommentActivity, "评论成功", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this@VoiceimgCommentActivity, message ?: "评论失败", Toast.LENGTH_SHORT).show()
                }
                dismissProgress()
            }
            dialog.close()
        }
        dialog.show(this.supportFragmentManager, "CommentDialog")
    }

    inner class CommentAdapter : BaseAdapter<VICommentModel, CommentAdapter.CommentHolder>(){

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentHolder {
            // The row is inflated without a parent, so the root's XML layout attributes are not
            // applied; the width is set during bind instead.
            return CommentHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_voiceimg_comment, null, false))
        }

        override fun onBindViewHolder(holder: CommentHolder, position: Int) {
            val comment = getItem(position) as VICommentModel
            val sender = friendManager.getFriend(comment.sender)
            // The row is pinned to the screen width from DeviceUtils.
            holder.root.layoutParams.width = DeviceUtils.width
            holder.avatar.loadForAvatar(sender.avatar)
            holder.avatar.setOnClickListener {
                sender.launch(it.context)
            }
            holder.name.text = sender.name
            holder.time.text = comment.createdTime.toMomentTime()
            if (comment.originComment == null) {
                holder.placeHolder.visibility = View.GONE
                holder.comment.text = comment.content
            } else {
                // A reply gets the prefix "回复 name: " in the reply text style. The span covers
                // only [0, prefix length), so the comment body keeps the default appearance.
                holder.placeHolder.visibility = View.VISIBLE
                val originUser = friendManager.getFriend(comment.originUser ?: "error")
                val placeHolderText = "回复 ${originUser.displayName}: "
                val ss = SpannableString("$placeHolderText${comment.content}")
                ss.setSpan(TextAppearanceSpan(this@VoiceimgCommentActivity, com.velrito.qchat.R.style.voiceimg_reply_text), 0, placeHolderText.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                holder.comment.text = ss
            }

            // The header line is hidden on the first row only, and the footer line is shown on the
            // last row only.
            if (position == 0) {
                holder.headerLine.visibility = View.INVISIBLE
            } else {
                holder.headerLine.visibility = View.VISIBLE
            }

            if (position == itemCount - 1) {
                holder.footerLine.visibility = View.VISIBLE
            } else {
                holder.footerLine.visibility = View.INVISIBLE
            }
        }

        inner class CommentHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            /**
             * adapterPosition is read at click time, so the click replies to the comment shown in
             * the row at that moment, even if the list has changed since the row was bound.
             */
            private val listener = View.OnClickListener {
                openInputComment(model, getItem(adapterPosition) as VICommentModel)
            }

            var root: View = itemView.findViewById(R.id.root)
            var avatar: ImageView = itemView.findViewById(R.id.avatar)
            var name: TextView = itemView.findViewById(R.id.name)
            var comment: TextView = itemView.findViewById(R.id.comment)
            var time: TextView = itemView.findViewById(R.id.time)

            var placeHolder: View = itemView.findViewById(R.id.place_holder)

            var headerLine: View = itemView.findViewById(R.id.header_line)
            var footerLine: View = itemView.findViewById(R.id.footer_line)

            init {
                name.setOnClickListener(listener)
                comment.setOnClickListener(listener)
            }
        }
    }
}
