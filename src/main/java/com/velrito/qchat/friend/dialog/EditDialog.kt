/*
 * Shows one text field with an optional hint and hands its trimmed text to a caller-supplied
 * listener when Enter is pressed. newInstance stores the hint in the arguments, and onCreate reads
 * it back, preferring saved state on recreation. Once the view exists, the hint is applied and the
 * keyboard is raised shortly after. The dialog closes on a tap on the root view or on Back.
 */
package com.velrito.qchat.friend.dialog

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.showKeyboard
import kotlinx.android.synthetic.main.dialog_edit_friend_note.view.*

/**
 * 编辑评论对话框，或输入框
 */
class EditDialog : BaseDialogFragment() {

    private var hint: String? = null
    // Set through setListener; if it is never set, Enter still closes the dialog but delivers
    // nothing.
    private var listener: ((String) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData(savedInstanceState)
    }


    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            hint = savedInstanceState.getString(KEY_HINT) ?: arguments?.getString(KEY_HINT)
        } else {
           // Without arguments, as when built directly rather than through newInstance, hint stays
           // null and the layout's own hint is kept.
           hint = if (arguments != null) {
                arguments?.getString(KEY_HINT)
            } else {
                null
            }
        }
    }

    fun setListener(listener:((String)->Unit)){

        this.listener = listener
    }



    override fun setDialogStyle() {

        backgroundColor = R.color.translucent
        setStyle(STYLE_NO_TITLE, R.style.EditCommentDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_edit_friend_note, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (hint != null){
            getView()!!.edit_comment.hint = hint
        }

        // Runs 100 ms after onViewCreated; turning off horizontal scrolling and allowing unlimited
        // lines lets long input wrap onto new lines.
        getView()!!.edit_comment.postDelayed({
            getView()!!.edit_comment.showKeyboard()
            getView()!!.edit_comment.setHorizontallyScrolling(false)
            getView()!!.edit_comment.maxLines = Int.MAX_VALUE
        }, 100L)

        getView()!!.root.setOnClickListener {
            dismiss()
        }

        getView()!!.edit_comment.setOnKeyListener { _, keyCode, _ ->
            if(keyCode == KeyEvent.KEYCODE_ENTER){
                // The listener gets the field text trimmed, so "  hi " arrives as "hi"; returning
                // false below leaves the key event unconsumed.
                dismiss()
                listener?.let {
                    it( getView()!!.edit_comment.text.toString().trim())
                }
            }
            false

        }
    }

    // Back closes the dialog, and returning true reports the event as handled.
    override fun onBackPressed(): Boolean {
        dismiss()
        return true
    }

    companion object {

        private const val KEY_HINT = "hint"


        fun newInstance(hint:String) = EditDialog().apply {

            this.arguments = Bundle().apply {
                this.putString(KEY_HINT, hint)
            }
        }

    }
}
