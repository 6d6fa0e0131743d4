/*
 * Confirmation screen shown after a seat purchase succeeds. jumpActivity passes the seat count as
 * an extra, initData reads it back, and onCreate fills the result text, the goods text and the
 * seat view from that count.
 */
package com.velrito.qchat.pay.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.TitleBar
import kotlinx.android.synthetic.main.pay_success_result_activity.*

class PaySuccessResultActivity : BaseActivity() {

    companion object {

        private const val KEY_SEAT_COUNT = "seatCount"

        /**
         * Activity 跳转
         */
        fun jumpActivity(context: Context, seatCount: Int) {
            val intent = Intent(context, PaySuccessResultActivity::class.java)
            intent.putExtra(KEY_SEAT_COUNT, seatCount)
            context.startActivity(intent)
        }
    }

    // Starts at 0, which is also the fallback when no extra is present.
    private var seatCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.pay_success_result_activity)
        // The layout is set first, and initData only fills seatCount before the views below are
        // bound.
        initData(savedInstanceState)
        this.title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        this.content.text = String.format(resources.getString(R.string.order_seat_success_result_title), seatCount)
        this.goods_content.text = String.format(resources.getString(R.string.order_seat_title), seatCount)
        this.seat.setSeatNumber(seatCount)
    }

    /**
     * 初始化数据
     */
    private fun initData(savedInstanceState: Bundle?) {
        // When a saved bundle exists, its value wins; a bundle without the key falls back to the
        // intent extra.
        savedInstanceState?.let {
            seatCount = it.getInt(KEY_SEAT_COUNT, intent.getIntExtra(KEY_SEAT_COUNT, seatCount))
            return
        }

        // Passing seatCount as the default keeps 0 when the extra is missing.
        seatCount = intent.getIntExtra(KEY_SEAT_COUNT, seatCount)
    }

}
