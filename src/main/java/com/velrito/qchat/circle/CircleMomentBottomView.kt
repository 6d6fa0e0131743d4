/*
 * Shows one circle moment's comment, collect and like counts, and tints the collect and like icons
 * black when the current phone is in that list. Tapping comment opens an edit dialog, while
 * collect and like each send the opposite of the current state through circleManager, showing one
 * shared progress dialog until the callback. The shown code never redraws the counts after those
 * calls; only setCircleMoment does, which also runs when an "event_moment_info_changed" event
 * carries a moment with the same id. EventBus delivers those events only between attach and
 * detach.
 */
package com.velrito.qchat.circle

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.onlyShow
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ProgressDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CircleMomentBottomView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Read once when the view is built and used only for the icon tints, whereas liked and
     * collected look up the current account on every read.
     */
    private val phone = accountManager.currentAccount?.phone ?: "error"

    /**
     * Stays null until setCircleMoment runs, so taps before then do nothing.
     */
    private var circleMomentModel: CircleMomentModel? = null

    init {
        // Inflates into this view itself, so the findViewById lookups below resolve against the
        // inflated children.
        View.inflate(context, R.layout.layout_circle_moment_bottom, this)

        findViewById<TextView>(R.id.comment).setOnClickListener {
            circleMomentModel?.apply {
                commentingMoment(this)
            }
        }
        findViewById<TextView>(R.id.collect).setOnClickListener {
            circleMomentModel?.apply {
                collectingMoment(this)
            }
        }
        findViewById<TextView>(R.id.like).setOnClickListener {
            circleMomentModel?.apply {
                likingMoment(this)
            }
        }
    }

    private fun changeUI(moment: CircleMomentModel) {
        // A null comment list is shown as 0.
        findViewById<TextView>(R.id.comment).text = (moment.comments?.size ?: 0).toString()

        findViewById<TextView>(R.id.collect).text = moment.collects.size.toString()

        findViewById<TextView>(R.id.like).text = moment.likes.size.toString()

        // For example, if collects is ["123"] and phone is "123", the icon is black; otherwise it
        // gets the light grey tint.
        findViewById<ImageView>(R.id.collect_icon).imageTintList = ColorStateList.valueOf(
            if (moment.collects.contains(phone)) Color.BLACK
            else Color.parseColor("#E2E5E5")
        )

        findViewById<ImageView>(R.id.like_icon).imageTintList = ColorStateList.valueOf(
            if (moment.likes.contains(phone)) Color.BLACK
            else Color.parseColor("#E2E5E5")
        )
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Closes any progress dialog still showing when the view leaves the window; a later
        // callback then finds progressDialog null and does nothing.
        dismissProgress()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN delivery keeps changeUI on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                val moment = event.obj1
                circleMomentModel?.apply {
                    // Inside apply, a non-model payload leaves the bar unchanged.
                    if (moment !is CircleMomentModel) {
                        return@apply
                    }
                    // Here id is the currently shown moment's id, so events for other moments are
                    // ignored.
                    if (moment.id == id) {
                        setCircleMoment(moment)
                    }
                }

            }
        }
    }

    fun setCircleMoment(circleMomentModel: CircleMomentModel) {
        this.circleMomentModel = circleMomentModel
        changeUI(circleMomentModel)
    }

    private fun commentingMoment(moment: CircleMomentModel) {
        val dialog = EditCommentDialog().apply {
            setListener {
                showProgress()
                circleManager.sendComment(it, moment) { success, msg ->
                    dismissProgress()
                    if (!success) {
                        msg?.apply {
                            QChatToast.getInstance().show(msg)
                        }
                    } else {
                        close()
                    }
                }
            }
        }
        // The cast throws ClassCastException unless the view's context is a FragmentActivity.
        dialog.onlyShow(context as FragmentActivity, "editCommentDialog")
    }

    private fun collectingMoment(moment: CircleMomentModel) {
        showProgress()
        // collected is read from current membership, so a phone already in collects sends false.
        circleManager.setMomentCollect(moment, !moment.collected) { success, msg ->
            dismissProgress()
            // Failures with a null or empty message are silent.
            if (!success && !TextUtils.isEmpty(msg)) {
                QChatToast.getInstance().show(msg)
            }
        }
    }

    private fun likingMoment(moment: CircleMomentModel) {
        showProgress()
        circleManager.setMomentLike(moment, !moment.liked) { success, msg ->
            dismissProgress()
            if (!success && !TextUtils.isEmpty(msg)) {
                QChatToast.getInstance().show(msg)
            }
        }
    }


    private var progressDialog: ProgressDialog? = null

    fun showProgress() {
        // At most one dialog is kept; a second call while one is showing opens nothing new.
        if (progressDialog != null) return
        progressDialog = ProgressDialog.ProgressDialogShow("", context as FragmentActivity)
    }

    fun dismissProgress() {
        progressDialog?.run {
            dismiss()
        }
        // Cleared so the next showProgress creates a fresh dialog.
        progressDialog = null
    }

}
