package com.velrito.qchat.circle

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.circleManager
import kotlinx.android.synthetic.main.activity_circle_name_edit.*

class CircleNameEditActivity : BaseActivity() {

    // launch stores the circle id under the same key that onSaveInstanceState writes later, so
    // initData can read it from either source with one key.
    companion object {

        private const val EXTRA_CIRCLE_ID = "circleId"

        fun launch(context: Context, circleId: String) {
            val intent = Intent(context, CircleNameEditActivity::class.java)
            intent.putExtra(EXTRA_CIRCLE_ID, circleId)
            context.startActivity(intent)
        }
    }

    // Set in initData before any click handler can run, and used as the target of the update call.
    lateinit var circleId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_circle_name_edit)
        initData(savedInstanceState)

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        complete.setOnClickListener {
            showProgress()
            // Sends the edited text as the new name, with null as the second argument. The
            // callback closes the progress indicator whatever the outcome.
            circleManager.updateCircle(edit_circle_name.text.toString(), null, circleId) { success, msg ->
                dismissProgress()
                if (success) {
                    Toast.makeText(this@CircleNameEditActivity, R.string.edit_circle_name_success, Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // On failure the screen stays open so the user can retry. A fixed text is
                    // shown when msg is null.
                    Toast.makeText(this@CircleNameEditActivity, msg ?: "修改失败", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }


    private fun initData(savedInstanceState: Bundle?) {
        // Saved state takes precedence over the intent, so after recreation the id comes from the
        // bundle written in onSaveInstanceState.
        circleId = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_CIRCLE_ID)
        } else {
            intent.getStringExtra(EXTRA_CIRCLE_ID)
        }

        if (TextUtils.isEmpty(circleId)) {
            finish()
        }

        val circle = circleManager.getCircle(circleId)

        // Prefills the field with the stored name, leaving it empty when no circle is found. The
        // cursor is then moved to the end of the text.
        edit_circle_name.setText(circle?.name)
        edit_circle_name.setSelection(edit_circle_name.length())
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Keeps the id so initData can restore it when the activity is recreated.
        outState?.putString(EXTRA_CIRCLE_ID, circleId)
    }
}
