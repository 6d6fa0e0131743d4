/*
 * Shows a red packet as a dialog that starts either as a closed packet with an open button or as a
 * list of who claimed it. initData reads the serialized model and message id that newInstance put
 * into the arguments, and picks one of those two states. Opening calls walletManager.openRedPacket
 * and then walletManager.redPacketDetail, and the result fills the adapter and drives a morph
 * animation from packet to list. redPacketModel and message are shared state that the lazy
 * senderModel and isReceived read only once, so both must be set before those are first used.
 * Every subscription this class creates goes into compositeDisposable, which is disposed in
 * onDestroyView.
 */
package com.velrito.qchat.wallet.redpacket

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.repeatClickLock
import com.velrito.qchat.common.setHeight
import com.velrito.qchat.common.setWidth
import com.velrito.qchat.common.toMessageTime
import com.velrito.qchat.chat.model.MessageModel
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.network.http.ApiError

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import kotlinx.android.synthetic.main.fragment_red_packet.*
import kotlinx.android.synthetic.main.fragment_red_packet.view.*

import java.util.concurrent.TimeUnit

class RedPacketFragment : BaseDialogFragment(), View.OnClickListener {
    private var MSG_WHAT_SHOW_DETAIL = 0
    private var message: MessageModel? = null
    private val adapter = RedPacketDetailAdapter()
    private val compositeDisposable = CompositeDisposable()
    private var messageId: String? = null
    private var redPacketModel: RedPacketModel? = null
    /**
     * Minimum time in milliseconds the open button spins before the outcome is shown, even when
     * the server answers faster.
     */
    private val openAnimDuration = 1500
    /**
     * Computed on first access from redPacketModel's sender, so redPacketModel must already be set
     * by then; a null sender is looked up as the empty string.
     */
    private val senderModel: FriendModel? by lazy {
        friendManager.getFriend(redPacketModel?.sender ?: "")
    }
    /**
     * Fixed at first access: true only when the message has a readTime above zero, and false for a
     * null message. initData calls setMessageId before reading it, so the message is already
     * loaded.
     */
    private val isReceived: Boolean by lazy {
        (message?.readTime ?: 0L) > 0L
    }

    override fun onClick(v: View?) {
        v?.let {
            v.repeatClickLock()
        }
        when (v?.id) {
            R.id.open -> {
                openRedPacket()
            }
            R.id.close -> dismiss()
            R.id.to_detail -> {
                redPacketModel?.let {
                    showDetail(it, true)
                }
            }
        }
    }

    private fun openRedPacket() {
        // Disabled first so a second tap cannot start another request while one is pending;
        // resetToRereceive turns it back on after a failure.
        view!!.open.isEnabled = false
        // onClear makes the button INVISIBLE, so a fully claimed packet never reaches the request
        // below.
        if (view!!.open.visibility == View.VISIBLE) {
            val redPacketModel = redPacketModel
            if (redPacketModel != null) {
                (view!!.open.background as AnimationDrawable).start()
                val startTime = System.currentTimeMillis()
                val message = message
                if (message != null) {
                    // An error message equal to RED_PACKET_FINISHED's description is handled like
                    // success, so the list of receivers is still fetched and shown.
                    compositeDisposable.add(walletManager.openRedPacket(redPacketModel.id, message) { success, _, errorMessage ->
                        val endTime = System.currentTimeMillis()
                        // Pads the wait so the spin lasts openAnimDuration. If the reply comes
                        // after 400 ms, a 1500 - 400 = 1100 ms timer runs before the result is
                        // handled on the main thread. Replies at or after 1500 ms are handled at
                        // once.
                        if (endTime - startTime < openAnimDuration) {
                            val disposable = Observable.timer(openAnimDuration - (endTime - startTime), TimeUnit.MILLISECONDS)
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe {
                                        (view!!.open.background as AnimationDrawable).stop()
                                        if (success || errorMessage == ApiError.RED_PACKET_FINISHED.description()) {
                                            showDetailByNetwork(redPacketModel.id, true)
                                        } else {
                                            resetToRereceive()
                                            QChatToast.getInstance().show(errorMessage)
                                        }
                                    }

                            compositeDisposable.add(disposable)
                        } else {
                            (view!!.open.background as AnimationDrawable).stop()
                            if (success || errorMessage == ApiError.RED_PACKET_FINISHED.description()) {
                                showDetailByNetwork(redPacketModel.id, true)
                            } else {
                                resetToRereceive()
                                QChatToast.getInstance().show(errorMessage)
                            }
                        }
                    })
                }
            }
        }
    }

    fun resetToRereceive() {
        // Clearing and then setting the background installs a fresh AnimationDrawable at its first
        // frame, replacing the stopped spin, before the button is enabled again.
        view!!.open.setBackgroundResource(0)
        view!!.open.setBackgroundResource(R.drawable.anim_open_red_packet)
        view!!.open.isEnabled = true
    }

    /**
     * Stores the fetched model before branching, so senderModel and isClear see it. A fully
     * claimed packet whose message is not marked as read shows the clear state instead of the
     * list; a failed fetch re-arms the open button and shows the error.
     */
    fun showDetailByNetwork(redPacketId: String, isPlayAnim: Boolean) {
        compositeDisposable.add(walletManager
                .redPacketDetail(redPacketId) { success, result, errorMessage ->
                    if (success) {
                        redPacketModel = result
                        if (!isReceived && isClear()) {
                            onClear()
                        } else {
                            result?.let { showDetail(it, isPlayAnim) }
                        }
                    } else {
                        resetToRereceive()
                        QChatToast.getInstance().show(errorMessage)
                    }
                })
    }

    /**
     * Feeds the receivers to the adapter. It then either morphs the packet into the list, or,
     * without animation, jumps straight to the end state the animation would reach.
     */
    private fun showDetail(model: RedPacketModel, playAnim: Boolean) {
        redPacketModel = model
        model.received?.let { adapter.reset(it) }
        if (playAnim) {
            openAnim.start()
        } else {
            layout_record.alpha = 1f
            layout_red_packet.visibility = View.GONE
            layout_red_packet.alpha = 0f
            backgroundColor = R.color.color_red_packet_title_bar
        }
    }

    /**
     * Shows the packet face with a notice and a link to the details instead of the open button;
     * to_detail later calls showDetail with the model stored by showDetailByNetwork.
     */
    private fun onClear() {
        layout_red_packet.alpha = 1f
        layout_record.alpha = 0f
        clear_tip.visibility = View.VISIBLE
        //没有领取则只显示按钮
        open.visibility = View.INVISIBLE
        tips.visibility = View.INVISIBLE
        to_detail.visibility = View.VISIBLE
        senderModel?.let {
            red_packet_avatar.loadForAvatar(it.avatar)
            sender.text = it.displayName
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Disposing stops pending network callbacks and the padding timer, so they do not touch
        // views after they are gone.
        compositeDisposable.dispose()
    }

    /**
     * True once 24 * 60 * 60 * 1000 = 86,400,000 ms have passed since sendTime; with no message it
     * is never timed out.
     */
    private fun isTimeOut(): Boolean {
        val message = message
        return message != null && message.sendTime + 24 * 60 * 60 * 1000 <= System.currentTimeMillis()
    }

    /**
     * A null id leaves message unset, which makes both isReceived and isTimeOut false.
     */
    private fun setMessageId(value: String?) {
        if (value != null) {
            messageId = value
            message = messageManager.getMessage(value)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Stays transparent until the detail state sets the title bar colour.
        backgroundColor = R.color.transparent
        return inflater.inflate(R.layout.fragment_red_packet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    private fun initData() {
        setMessageId(arguments?.getString(PARAM_RED_PACKET_MESSAGE_ID))
        (arguments?.getSerializable(PARAM_RED_PACKET_MODEL) as RedPacketModel?)?.let {
            // Goes straight to the detail list without animation for a message already read, a
            // type 0 packet sent by the current account, or one older than a day; otherwise the
            // closed packet is shown with its open button.
            if (isReceived || (isFromSelf(it) && it.type == 0) || isTimeOut()) {
                showDetailByNetwork(it.id, false)
            } else {
                redPacketModel = it
                showRedPacket(it)
            }
        }
    }

    private fun showRedPacket(model: RedPacketModel) {
        layout_red_packet.alpha = 1f
        layout_record.alpha = 0f
        senderModel?.let {
            red_packet_avatar.loadForAvatar(it.avatar)
            sender.text = it.displayName + "的红包"
            tips.text = model.title
        }
    }

    private fun isClear(): Boolean {
        // True when the summed receiver amounts equal the total and the current account is not
        // among the receivers. Membership is tested with a RedPacketReceiver whose only set field
        // is receiver, so the result depends on how that type defines equality.
        return getReceivedMoney(redPacketModel?.received ?: mutableListOf()) == (redPacketModel?.amount ?: 0)
                && redPacketModel?.received?.contains(RedPacketReceiver().apply { receiver = accountManager.currentAccount?.phone ?: "" }) != true
    }

    private fun isFromSelf(redPacketModel: RedPacketModel): Boolean {
        // Compares the sender with the current account's phone; with no account, the phone is
        // taken as the empty string.
        return redPacketModel.sender == (accountManager.currentAccount?.phone ?: "")
    }

    /**
     * Sums integer amounts; an empty list gives 0.
     */
    private fun getReceivedMoney(data: List<RedPacketReceiver>): Int {
        var money = 0
        for (receiver in data) {
            money += receiver.amount
        }
        return money
    }

    /**
     * Two decimal places, e.g. 12.5f becomes 12.50.
     */
    private fun formatMoney(money: Float): String = String.format("%.02f", money)

    private fun initView() {
        open.setOnClickListener(this)
        close.setOnClickListener(this)
        to_detail.setOnClickListener(this)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter

        title_bar.setOnTitleButtonClickListener(
                object : TitleBar.OnTitleButtonClickListener {
                    override fun onTitleLeftClick(v: View) {
                        super.onTitleLeftClick(v)
                        dismiss()
                    }
                }
        )
    }

    private fun getOverview(redPacketModel: RedPacketModel): String {
        // A type other than 0 shows the claimed count out of count and the claimed sum out of
        // amount; for type 0 the text differs between the sender and others. Amounts are integers
        // divided by 100, so an amount of 1234 is shown as 12.34.
        return if (redPacketModel.type != 0) {
            "已领取${redPacketModel.received?.size ?: 0}/${redPacketModel.count}个,共${formatMoney(getReceivedMoney(redPacketModel.received ?: mutableListOf()) / 100.0f)}/${formatMoney(redPacketModel.amount / 100.0f)}元"
        } else {
            if (isFromSelf(redPacketModel)) {
                "红包金额${formatMoney(redPacketModel.amount / 100.0f)}元,等待对方领取"
            } else {
                "1个红包共${formatMoney(redPacketModel.amount / 100.0f)}元"
            }
        }
    }

    /**
     * Built once, on first start, so it uses the sizes and positions measured at that moment and
     * needs the list's first child, the header, to be laid out. It scales bg to cover
     * layout_red_packet, moves and resizes foreground onto the header's iv_header, and shrinks the
     * avatar to record_avatar's size, all over 200 ms.
     */
    private val openAnim: AnimatorSet by lazy {
        AnimatorSet().setDuration(200).apply {
            if (list.childCount > 0) {
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {

                    }

                    override fun onAnimationEnd(animation: Animator?) {

                    }

                    override fun onAnimationStart(animation: Animator?) {
                        backgroundColor = R.color.color_red_packet_title_bar
                        // The crossfade runs 200 * 1.5 = 300 ms, longer than the 200 ms set, so
                        // the list finishes fading in after the morph ends.
                        val duration = (200 * 1.5).toLong()
                        //渐隐
                        ObjectAnimator.ofFloat(layout_red_packet, "alpha", 1f, 0f).run {
                            this.duration = duration
                            start()
                        }
                        //渐显
                        ObjectAnimator.ofFloat(layout_record, "alpha", 0f, 1f).apply {
                            this.duration = duration
                            start()
                        }
                    }

                })

                // Each scale target is a size ratio; e.g. a 600 px wide packet layout over a 300
                // px wide bg doubles bg's width.
                play(ObjectAnimator.ofFloat(bg, "scaleX", 1f, layout_red_packet.measuredWidth.toFloat() / bg.measuredWidth))
                        .with(ObjectAnimator.ofFloat(bg, "scaleY", 1f, layout_red_packet.measuredHeight.toFloat() / bg.measuredHeight))
                        .with(ObjectAnimator.ofFloat(foreground, "y", list.y + list.getChildAt(0).findViewById<View>(R.id.iv_header).y))
                        .with(ValueAnimator.ofInt(foreground.measuredWidth, list.getChildAt(0).findViewById<View>(R.id.iv_header).measuredWidth).apply {
                            addUpdateListener {
                                foreground.setWidth(it.animatedValue as Int)
                            }
                        })
                        .with(ValueAnimator.ofInt(foreground.measuredHeight, list.getChildAt(0).findViewById<View>(R.id.iv_header).measuredHeight).apply {
                            addUpdateListener {
                                foreground.setHeight(it.animatedValue as Int)
                            }
                        })
                        .with(ObjectAnimator.ofFloat(red_packet_avatar, "y", list.y + list.getChildAt(0).findViewById<View>(R.id.iv_header).y))
                        .with(ObjectAnimator.ofFloat(red_packet_avatar, "scaleX", 1f, list.getChildAt(0).findViewById<View>(R.id.record_avatar).measuredWidth.toFloat() / red_packet_avatar.measuredWidth))
                        .with(ObjectAnimator.ofFloat(red_packet_avatar, "scaleY", 1f, list.getChildAt(0).findViewById<View>(R.id.record_avatar).measuredHeight.toFloat() / red_packet_avatar.measuredHeight))
            }
        }

    }

    /**
     * Position 0 is always the header and receivers follow, so item i sits at position i + 1 and
     * the count is one more than items; an empty list still shows the header.
     */
    inner class RedPacketDetailAdapter : BaseAdapter<RedPacketReceiver, RecyclerView.ViewHolder>() {
        val ITEM_TYPE_NORMAL = 1
        var ITEM_TYPE_HEADER = 0
            private set
        override fun getItemCount(): Int {
            return items.size + 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == ITEM_TYPE_NORMAL) {
                NormalHolder(layoutInflater.inflate(R.layout.item_red_packet_receiver, parent, false))
            } else {
                HeaderHolder(layoutInflater.inflate(R.layout.item_red_packet_result_header, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is NormalHolder -> {
                    holder.bind(position)
                }
                is HeaderHolder -> {
                    holder.bind()
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) ITEM_TYPE_HEADER else ITEM_TYPE_NORMAL
        }

        override fun getItemId(position: Int): Long {
            return if (position == 0 || position >= items.size) 0L else super.getItemId(position)
        }

        inner class NormalHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val avatar = itemView?.findViewById<ImageView>(R.id.avatar)
            val name = itemView?.findViewById<TextView>(R.id.name)
            val time = itemView?.findViewById<TextView>(R.id.time)
            val money = itemView?.findViewById<TextView>(R.id.money)

            fun bind(position: Int) {
                // Subtracts one to skip the header row.
                val receiver = getItem(position - 1)
                val model = friendManager.getFriend(receiver.receiver)
                avatar?.loadForAvatar(model.avatar)
                name?.text = model.displayName
                time?.text = receiver.createdTime.toMessageTime()
                // A receiver amount of 250 is shown as 2.50 followed by the currency suffix.
                money?.text = String.format("%.02f元", receiver.amount / 100.0f)
            }
        }

        inner class HeaderHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val record_avatar = itemView?.findViewById<RoundedImageView>(R.id.record_avatar)
            val record_sender = itemView?.findViewById<TextView>(R.id.record_sender)
            val record_tips = itemView?.findViewById<TextView>(R.id.record_tips)
            val display_money = itemView?.findViewById<TextView>(R.id.display_money)
            val overview = itemView?.findViewById<TextView>(R.id.overview)
            val layout_money = itemView?.findViewById<LinearLayout>(R.id.layout_money)
            val tips2 = itemView?.findViewById<TextView>(R.id.tips2)


            fun bind() {
                // Does nothing until redPacketModel is set; avatar and sender name also need
                // senderModel, while title and overview need only the model.
                redPacketModel?.let { rpm ->
                    senderModel?.let { model ->
                        record_avatar?.loadForAvatar(model.avatar)
                        record_sender?.text = model.displayName
                        //自己已领取且不是自己发的普通红包时显示领取金额
                        if ((!isFromSelf(rpm) || rpm.type != 0)
                                && rpm.received?.contains(RedPacketReceiver().apply { receiver = accountManager.currentAccount?.phone ?: "" }) == true) {
                            layout_money?.visibility = View.VISIBLE
                            tips2?.visibility = View.VISIBLE
                            // indexOf uses the same receiver-only probe as the contains check
                            // above.
                            val index = rpm.received?.indexOf(RedPacketReceiver().apply { receiver = accountManager.currentAccount?.phone ?: "" }) ?: -1
                            if (index >= 0) {
                                display_money?.text = formatMoney((rpm.received?.get(index)?.amount ?: 0) / 100.0f)
                            }
                        } else {
                            layout_money?.visibility = View.GONE
                            tips2?.visibility = View.GONE
                            // Cleared because holders are reused and could still show an amount
                            // from an earlier bind.
                            display_money?.text = ""
                        }
                    }
                    record_tips?.text = rpm.title
                    overview?.text = getOverview(rpm)
                }
            }
        }

    }

    override fun show(manager: FragmentManager?, tag: String?) {
        // Skips showing when the manager already holds a fragment with this tag, so repeated calls
        // do not stack dialogs.
        if (manager?.findFragmentByTag(tag) == null) {
            super.show(manager, tag)
        }
    }

    companion object {
        const val PARAM_RED_PACKET_MODEL = "param_packet_model"
        const val PARAM_RED_PACKET_MESSAGE_ID = "param_packet_message_id"
        const val DURATION: Long = 200
        /**
         * Packs the model and message id into arguments, which initData reads back after the view
         * is created.
         */
        fun newInstance(model: RedPacketModel, id: String): RedPacketFragment {
            return RedPacketFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(PARAM_RED_PACKET_MODEL, model)
                    putString(PARAM_RED_PACKET_MESSAGE_ID, id)
                }
            }
        }
    }

}
