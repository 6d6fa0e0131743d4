/*
 * Order confirmation screen for buying seats. jumpActivity packs the order id, the seat count and
 * the total price in hundredths into the intent. initData restores them from saved state first,
 * else from the intent, and onSaveInstanceState writes them back under the same keys. The activity
 * registers with PaySubject in onCreate and unregisters in onDestroy. payCallback sends code 0 to
 * the success screen and any other code to a status dialog.
 */
package com.velrito.qchat.pay.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.velrito.qchat.R
import com.velrito.qchat.account.AccountModel
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.pay.price
import com.velrito.thirdparty.pay.IPayObserver
import com.velrito.thirdparty.pay.PaySubject
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.pay_expansion_friend_capacity_order_activity.*

class ExpansionFriendCapacityOrderActivity : BaseActivity(), IPayObserver {

    companion object {

        /**
         * These extra keys are shared by jumpActivity, initData and onSaveInstanceState, so a
         * change must keep all three in step.
         */
        private const val KEY_ORDER_ID = "orderId"
        private const val KEY_PRICE = "price"
        private const val KEY_SEAT_NUMBER = "seatNumber"

        /**
         * Because it lives in the companion, one value is shared by every instance of this
         * activity rather than held per screen.
         */
        private var disposable: Disposable? = null

        /**
         * Activity 跳转
         */
        fun jumpActivity(context: Context, orderId: String, seatNumber: Int, totalPrice: Int) {
            val intent = Intent(context, ExpansionFriendCapacityOrderActivity::class.java)
            intent.putExtra(KEY_ORDER_ID, orderId)
            intent.putExtra(KEY_SEAT_NUMBER, seatNumber)
            intent.putExtra(KEY_PRICE, totalPrice)
            context.startActivity(intent)
        }
    }

    private lateinit var orderId: String
    private var seatNumber: Int = 0
    // Integer price in hundredths; the display divides by 100, so 1990 shows as 19.90 inside the
    // price template.
    private var totalPrice: Int = 0

    // Read once when the activity object is created, so a later login or logout is not seen here.
    private var account: AccountModel? = accountManager.currentAccount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before the views are bound, since the seat view, the title and the price below
        // read the fields it fills.
        initData(savedInstanceState)
        this.setContentView(R.layout.pay_expansion_friend_capacity_order_activity)

        this.seat.setSeatNumber(seatNumber)
        this.seat_title.text = String.format(resources.getString(R.string.order_seat_title), seatNumber)
        this.price.text = (totalPrice / 100f).price(this)
        this.titleView.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                this@ExpansionFriendCapacityOrderActivity.finish()
            }
        })
        this.pay_btn.setOnClickListener {

            // With no logged-in account the screen shows a toast and closes instead of going on.
            if (account == null) {

                QChatToast.getInstance().show("未发现登录账号")
                this.finish()
                return@setOnClickListener
            }

            // Cancels any earlier request still held before a new attempt shows progress.
            disposable?.let {
                if (!it.isDisposed) {
                    disposable!!.dispose()
                    disposable = null
                }
            }

            showProgress()
        }
        // While registered, payCallback can arrive for this screen; onDestroy removes the
        // registration so callbacks stop once it is gone.
        PaySubject.getInstance().registerDataSetObserver(this)
    }

    override fun onDestroy() {
        PaySubject.getInstance().unregisterDataSetObserver(this)
        super.onDestroy()
    }

    /**
     * 初始化数据
     */
    private fun initData(savedInstanceState: Bundle?) {
        // Saved state takes priority over the intent, and the early return skips the intent reads.
        savedInstanceState?.let {
            this.orderId = it.getString(KEY_ORDER_ID)
            this.seatNumber = it.getInt(KEY_SEAT_NUMBER)
            this.totalPrice = it.getInt(KEY_PRICE)
            return
        }
        this.orderId = intent.getStringExtra(KEY_ORDER_ID)
        // Missing extras fall back to 0 seats and a price of 0.
        this.seatNumber = intent.getIntExtra(KEY_SEAT_NUMBER, 0)
        this.totalPrice = intent.getIntExtra(KEY_PRICE, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_ORDER_ID, orderId)
        outState.putInt(KEY_SEAT_NUMBER, seatNumber)
        outState.putInt(KEY_PRICE, totalPrice)
        super.onSaveInstanceState(outState)
    }

    override fun payCallback(code: Int, codeStr: String?) {

        // Only code 0 counts as success; every other code opens the status dialog.
        if (code == 0) {

            // 支付成功
            PaySuccessResultActivity.jumpActivity(this, seatNumber)
            // Finishing after starting the success screen takes this order screen off the back
            // stack.
            this.finish()

        }else{

            // 支付失败
            val dialog = NormalDialog()
            dialog.backgroundColor = R.color.color_transparent_yellow
            dialog.okText = "已支付成功"
            dialog.cancelText = "尚未支付成功"
            dialog.titleText = "支付状态"
            dialog.contentText = "感谢您自助购买奇聊密友10个席位"
            dialog.show(this.supportFragmentManager, "")
        }

        // Any message that comes with the result is shown as a toast after either branch.
        codeStr?.let { QChatToast.getInstance().show(it) }
    }
}
