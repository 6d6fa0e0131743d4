/*
 * Stand-in for the unserved Anko library (org.jetbrains.anko, anko-commons): only the alert members
 * this app calls. alert builds a real android.app.AlertDialog (framework dialog, so any Context
 * theme works) through AlertDialog.Builder; buttons dismiss the dialog after their handler runs, as
 * the framework dialog does.
 */
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Builds an alert with the given message and optional title, then runs init on the builder.
 * The dialog appears only when show() is called.
 */
fun Context.alert(
        message: CharSequence,
        title: CharSequence? = null,
        init: (AlertBuilder<DialogInterface>.() -> Unit)? = null
): AlertBuilder<DialogInterface> {
    val alert = AlertBuilder<DialogInterface>(this)
    if (title != null) alert.builder.setTitle(title)
    alert.builder.setMessage(message)
    if (init != null) alert.init()
    return alert
}

/** Collects the parts of an android.app.AlertDialog and shows it. */
class AlertBuilder<D : DialogInterface>(ctx: Context) {

    internal val builder = AlertDialog.Builder(ctx)

    /**
     * Whether back and outside touches dismiss the dialog. The code both assigns the property and
     * calls setCancelable, so the property setter has another JVM name to leave room for the
     * function.
     */
    var isCancelable: Boolean = true
        @JvmName("changeCancelable")
        set(value) {
            field = value
            builder.setCancelable(value)
        }

    fun setCancelable(value: Boolean) {
        isCancelable = value
    }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    /** Creates the dialog, shows it and returns it. */
    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}
