/*
 * Keeps at most one progress dialog per activity: each showProgress overload creates and stores
 * one only when none is held, and dismissProgress closes it and clears the reference so a later
 * show can create another.
 */
package com.velrito.qchat.common.base

import android.support.v7.app.AppCompatActivity
import com.velrito.qchat.ui.dialog.ProgressDialog

open class BaseActivity : AppCompatActivity(){
    private var progressDialog: ProgressDialog? = null

    override fun onResume() {
        super.onResume()
        println("Aaaaaaaaaaaa")
    }

    fun showProgress(content: String) {
        if (progressDialog != null)
            return
        progressDialog = ProgressDialog.ProgressDialogShow(content, this)
    }

    fun showProgress() {
        if (progressDialog != null)
            return
        progressDialog = ProgressDialog.ProgressDialogShow(this)
    }

    fun dismissProgress() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
