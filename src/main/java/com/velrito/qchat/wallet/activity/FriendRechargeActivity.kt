/*
 * Shows a purchasable seat product for the current account. It loads the account's own avatar and
 * display name, fetches the goods from walletManager, and lets the user pick a seat count before
 * handing off to GoodsOrderActivity. buyCount is the state shared by the counter buttons, the
 * total-price label and the buy click. The order screen is started for a result, and a RESULT_OK
 * from it closes this screen too.
 */
package com.velrito.qchat.wallet.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendLoader
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.manager.pay.model.BaseGoodsModel
import com.velrito.qchat.manager.wallet.pointYuan
import com.velrito.qchat.ui.activity.WebActivity

class FriendRechargeActivity : BaseActivity() {

    companion object {
        /**
         * Matched in onActivityResult to recognise the result of the order screen that the buy
         * button starts.
         */
        private const val REQUEST_CODE_RECHARGE = 1024
    }

    /**
     * Seeded from the goods by setupCounter, so it stays 0 until the goods arrive.
     */
    internal var buyCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_friend_recharge)
        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
            TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(view: View) {
                finish()
            }
        })

        findViewById<View>(R.id.record_layout).setOnClickListener {
            startActivity(Intent(this, PayHistoryActivity::class.java))
        }
        findViewById<TextView>(R.id.protocol).setOnClickListener {
            WebActivity.jump(this, "https://www.app.example/agreement/wallet-agreement")
        }

        val account = accountManager.currentAccount
        if (account != null) {
            // Loads the profile for the current account's phone and fills the header in the
            // callback; with no account the header is left as laid out.
            FriendLoader().load(account.phone) { model ->
                findViewById<RoundedImageView>(R.id.avatar).loadForAvatar(model.avatar)
                findViewById<TextView>(R.id.name).text = model.displayName
            }
        }

        showProgress()
        // The callback dismisses the progress on both success and failure.
        walletManager.getFriendSeatGoods { succeed, goods, reason ->
            dismissProgress()
            if (succeed && goods != null) {
                findViewById<TextView>(R.id.subject).text = goods.name
                findViewById<TextView>(R.id.unit_price).text =
                    "${goods.price.pointYuan}￥"
                setupCounter(goods)
                // The buy listener is attached only after the goods arrive, so the button does
                // nothing before then or after a failed fetch.
                findViewById<LargeButton>(R.id.buy).setOnClickListener {
                    GoodsOrderActivity.launch(
                        this,
                        buyCount,
                        goods,
                        REQUEST_CODE_RECHARGE
                    )
                }
            } else {
                val msg = reason ?: "获取商品失败"
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_RECHARGE) {
            if (resultCode == Activity.RESULT_OK) {
                // Closing only on RESULT_OK keeps this screen open if the user backs out of the
                // order.
                finish()
            }
        }
    }

    internal fun setupCounter(goods: BaseGoodsModel) {
        // The limit is the minimum count: with limit 3 the count starts at 3, minus never goes
        // below 3, and plus goes to 4, 5 and on with no upper bound.
        buyCount = goods.limit
        updateByCount(goods)
        findViewById<TextView>(R.id.count).text = "${goods.limit}席"
        findViewById<ImageView>(R.id.count_minus).setOnClickListener {
            if (buyCount > goods.limit) {
                buyCount -= 1
                updateByCount(goods)
            }
        }

        findViewById<ImageView>(R.id.count_add).setOnClickListener {
            buyCount += 1
            updateByCount(goods)
        }
    }

    private fun updateByCount(goods: BaseGoodsModel) {
        findViewById<TextView>(R.id.count).text = "${buyCount}席"
        // Total is unit price times count, formatted with getPointYuan; price 500 and count 3 give
        // 1500 before formatting.
        val total = buyCount * goods.price
        findViewById<TextView>(R.id.total_price).text = "${total.pointYuan}￥"
    }
}
