/*
 * Shows a generic two-button dialog whose title, content and button labels come from public
 * fields. These fields are copied into the view in onViewCreated, so they must be set before
 * showing.
 */
package com.velrito.qchat.account.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseDialogFragment
import kotlinx.android.synthetic.main.normal_dialog.view.*

class NormalDialog : BaseDialogFragment() {

    var cancelText = "cancel"
    var okText = "ok"

    var titleText = ""
    var contentText = ""
    var cancelEvent: ((View) -> Unit)? = null
    var okEvent: ((View) -> Unit)? = null

    var autoDismiss = true

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View {

        return inflater.inflate(R.layout.normal_dialog, container, false)
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        view.confirm.text = okText

        view.cancel.text = cancelText

        // Both buttons dismiss first and then call their optional callback.
        view.confirm.setOnClickListener {
            dismiss()
            okEvent?.invoke(it)
        }

        view.cancel.setOnClickListener {
            dismiss()
            cancelEvent?.invoke(it)
        }

        // Tapping the root layout closes the dialog without calling any callback, and only while
        // autoDismiss is true.
        view.root.setOnClickListener {
            if (autoDismiss) {
                dismiss()
            }
        }

        view.title.text = titleText
        view.content.text = contentText
    }
}
