/*
 * Picks a contact's label text: when the label is the NUL character it shows fixed text at 15sp,
 * otherwise it shows the label character at 18sp.
 */
package com.velrito.qchat.friend

import android.util.TypedValue
import android.widget.TextView

import com.velrito.qchat.friend.contact.ContactModel

internal fun setLabelText(v: TextView, contact: ContactModel) {
    if (contact.label == '\u0000') {
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        v.text = "已注册用户"
    } else {
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        v.text = contact.label.toString()
    }
}
