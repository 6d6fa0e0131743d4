/*
 * Shows a dialog with a title, a content text and a finish button, filled either from plain
 * strings or from string resource ids. The caller picks one init overload before showing it, and
 * onCreateView reads what init stored, with a zero titleRes selecting the plain strings. The
 * finish button always closes the dialog and notifies the listener. A tap on the outer area and
 * the back key do the same only while isAutoDismiss is true.
 */
package com.velrito.qchat.account.dialog

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseDialogFragment

class TitleDialog : BaseDialogFragment() {


    /**
     * Also decides whether a tap on the outer area closes the dialog.
     */
    var isAutoDismiss = true//按返回后是否能消失

    var title:String?=null
    var content:String?=null
    /**
     * Zero means use the title and content strings; contentRes is read only when titleRes is
     * nonzero.
     */
    var titleRes = 0
    var contentRes = 0
    private var onListener: OnListener? = null

    /**
     * Applied through the TextView textSize setter, which takes scaled pixels.
     */
    var titleSize = 18f

    /**
     * Copied onto the finish button only in onCreateView, so set it before the view is created.
     */
    var finishText = "ok"

    /**
     * Content stays null here, so the content view shows no text.
     */
    fun init(onListener: OnListener?, title: String,mOwnerActivity:Activity) {
        this.onListener = onListener
        this.title = title
        this.mOwnerActivity = mOwnerActivity
    }

    fun init(onListener: OnListener?, title: String, content: String,mOwnerActivity:Activity) {
        this.onListener = onListener
        this.title = title
        this.content = content
        this.mOwnerActivity = mOwnerActivity
    }

    /**
     * A nonzero title id switches onCreateView to the resource branch for both texts.
     */
    fun init(onListener: OnListener?, title: Int, content: Int,mOwnerActivity:Activity) {
        this.onListener = onListener
        this.titleRes = title
        this.contentRes = content
        this.mOwnerActivity = mOwnerActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_create_pin_success, container, false)


        val tv_title = view.findViewById<TextView>(R.id.title)
        val tv_content = view.findViewById<TextView>(R.id.content)
        val tv_finish = view.findViewById<TextView>(R.id.finish)

        tv_title.textSize = titleSize


        if (titleRes == 0){
            tv_title.text=title
            tv_content.text=content
        }else{
            tv_title.setText(titleRes)
            tv_content.setText(contentRes)
        }


        // The dialog is dismissed before the listener runs, in this handler and the finish one.
        view.findViewById<View>(R.id.rl_main).setOnClickListener {
            if (isAutoDismiss){
                dismiss()
                onListener?.click()
            }
        }
        // swallow clicks so they don't reach the outer area
        view.findViewById<View>(R.id.ll_root).setOnClickListener {  }
        // Ignores isAutoDismiss, so this button can always close the dialog.
        view.findViewById<View>(R.id.finish).setOnClickListener {
            dismiss()
            Log.e("devuser", "finish")
            onListener?.click()
        }

        tv_finish.text=finishText

        return view
    }

    /**
     * The callback takes no arguments, so the caller can't tell the outer tap from the finish
     * button.
     */
    interface OnListener {
        fun click()
    }



    override fun onBackPressed(): Boolean {

        // When isAutoDismiss is false, this returns true without calling the base implementation.
        if (isAutoDismiss){
            return super.onBackPressed()
        }else{
            return true
        }

    }
}
