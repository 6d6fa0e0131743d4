/*
 * Shows a dialog with only a content text and a finish button, filled from a string or from a
 * resource id, where a zero contentRes selects the string. A tap on the outer area dismisses the
 * dialog without calling the listener. The finish button dismisses it and then calls the listener.
 * The back key is not overridden, so it falls to the base class.
 */
package com.velrito.qchat.account.dialog

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseDialogFragment

class TitleDialog2 : BaseDialogFragment() {

    var content:String?=null
    var contentRes = 0
    private var onListener: OnListener? = null

    /**
     * The listener is non-null here but nullable in the resource overload.
     */
    fun init(onListener: OnListener, content: String,mOwnerActivity:Activity) {
        this.onListener = onListener
        this.content = content
        this.mOwnerActivity = mOwnerActivity
    }

    fun init(onListener: OnListener?, content: Int,mOwnerActivity:Activity) {
        this.onListener = onListener
        this.contentRes = content
        this.mOwnerActivity = mOwnerActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.dialog_title, container, false)


        val tv_content = view.findViewById<TextView>(R.id.content)

        if (contentRes == 0){
            tv_content.text=content
        }else{
            tv_content.setText(contentRes)
        }


        // Closes without notifying the listener, unlike the finish button.
        view.findViewById<View>(R.id.rl_main).setOnClickListener {
            dismiss()
        }
        // swallow clicks so they don't reach the outer area
        view.findViewById<View>(R.id.ll_root).setOnClickListener {  }
        view.findViewById<View>(R.id.finish).setOnClickListener {
            dismiss()
            onListener?.click()
        }

        return view
    }

    interface OnListener {
        fun click()
    }
}
