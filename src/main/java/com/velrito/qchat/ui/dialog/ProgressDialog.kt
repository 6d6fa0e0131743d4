/*
 * A loading dialog that shows a frame animation with an optional message. Callers use the
 * companion helpers, which create it, set the text and show it under the tag "progressDialog",
 * returning the instance so the caller can dismiss it later. onViewCreated decides the message
 * from progressText: null uses the default string resource, an empty string hides the text view,
 * and anything else is shown. Back presses are handled without closing, so the dialog goes away
 * only when code dismisses it.
 */
package com.velrito.qchat.ui.dialog

import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentTransaction
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.requireView
import com.velrito.qchat.common.base.BaseDialogFragment

class ProgressDialog : BaseDialogFragment() {
    companion object {
        /**
         * 显示加载框
         */
        fun ProgressDialogShow(content: String, activity: FragmentActivity): ProgressDialog {
            val dialogFragment = ProgressDialog()
            dialogFragment.progressText = content
            dialogFragment.show(activity.supportFragmentManager, "progressDialog")
            return dialogFragment
        }

        /**
         * 显示加载框
         */
        fun ProgressDialogShow(activity: FragmentActivity): ProgressDialog {
            val dialogFragment = ProgressDialog()
            dialogFragment.show(activity.supportFragmentManager, "progressDialog")
            return dialogFragment

        }
    }

    /**
     * Null and empty mean different things here: null falls back to the default text, while ""
     * hides the text view.
     */
    var progressText: String? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mOwnerActivity = activity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return LayoutInflater.from(context).inflate(
            R.layout.dialog_progress,
            container,
            false
        )
    }

    private var drawable: AnimationDrawable? = null
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // context!! throws if the fragment is detached. The nullable cast yields null when no
        // drawable is returned, and anim?.start() is then skipped; a drawable of another type
        // would throw.
        val anim = ContextCompat.getDrawable(context!!, R.drawable.frame_anim_msg_status_sending) as AnimationDrawable?
        drawable = anim
        requireView().findViewById<AppCompatImageView>(R.id.progress).setImageDrawable(anim)
        // For example, content "" leaves progressText as "" and hides the view; content
        // "Uploading" shows the view with that text; null gets the resource string, with the view
        // left at its layout visibility.
        if (progressText == null) {
            progressText = resources.getString(R.string.progress_text)
        } else if (progressText?.length == 0) {
            requireView().findViewById<TextView>(R.id.progress_text).visibility = View.GONE
        } else {
            requireView().findViewById<TextView>(R.id.progress_text).visibility = View.VISIBLE
        }
        // Runs in all three cases, so a hidden view still receives the empty text.
        requireView().findViewById<TextView>(R.id.progress_text).text = progressText
        anim?.start()
    }

    override fun show(transaction: FragmentTransaction?, tag: String?): Int {
        return super.show(transaction, tag)
    }

    override fun show(manager: FragmentManager?, tag: String?) {
        super.show(manager, tag)
    }

    /**
     * Returns true without dismissing, so the back key cannot close the loading dialog.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
