/*
 * Shows an order for a goods model passed in as JSON together with a count, and opens a checkout
 * dialog when the user buys. launch builds the starting intent by serialising the goods with
 * GsonParser and starts this screen for a result. The screen registers with EventBus in onCreate
 * and unregisters in onDestroy. While it is registered, a pay-success event sets RESULT_OK and
 * finishes it, and that result lets the caller react.
 */
package com.velrito.qchat.wallet.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.pay.model.BaseGoodsModel
import com.velrito.qchat.manager.wallet.pointYuan
import com.velrito.qchat.wallet.GoodsOrderCheckoutCounter
import com.velrito.qchat.wallet.model.CheckoutCounterModel

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 商品订单页面
 */
class GoodsOrderActivity : BaseActivity() {

    companion object {
        private const val EXTRA_GOODS_COUNT = "extra_goods_count"
        private const val EXTRA_GOODS_JSON = "extra_goods_json"

        /**
         * The caller must handle the result under requestCode, as FriendRechargeActivity does by
         * finishing on RESULT_OK.
         */
        fun launch(
            activity: Activity,
            count: Int,
            goods: BaseGoodsModel,
            requestCode: Int
        ) {
            val intent = Intent(activity, GoodsOrderActivity::class.java)
            intent.putExtra(EXTRA_GOODS_COUNT, count)
            intent.putExtra(EXTRA_GOODS_JSON, GsonParser.toJson(goods))
            activity.startActivityForResult(intent, requestCode)
        }
    }

    private var goods: BaseGoodsModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_order)
        EventBus.getDefault().register(this)

        // A missing count defaults to 1.
        val goodsCount = intent.getIntExtra(EXTRA_GOODS_COUNT, 1)
        val goodsJson = intent.getStringExtra(EXTRA_GOODS_JSON)
        // If the parse gives null, the else branch shows a toast and finishes the screen.
        goods = GsonParser.fromJson(goodsJson, BaseGoodsModel::class.java)
        if (goods != null) {
            findViewById<TextView>(R.id.count).text = goodsCount.toString()
            findViewById<TextView>(R.id.subject).text = goods!!.subject
            // Price 500 and count 2 show the formatted value of 1000.
            findViewById<TextView>(R.id.cost).text = "${(goods!!.price * goodsCount).pointYuan}￥"
            findViewById<LargeButton>(R.id.buy).setOnClickListener {
                val subject = findViewById<TextView>(R.id.subject).text.toString()
                val totalCost = goods!!.price * goodsCount
                // The dialog receives the original JSON and count rather than the parsed model,
                // plus a total computed the same way as the cost label.
                GoodsOrderCheckoutCounter.newInstance(
                    goodsJson,
                    goodsCount,
                    CheckoutCounterModel("收银台", subject, totalCost)
                ).show(supportFragmentManager, GoodsOrderCheckoutCounter::class.java.name)
            }

        } else {
            Toast.makeText(this, "没有获取到商品订单", Toast.LENGTH_SHORT).show()
            finish()
        }

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :
            TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(view: View) {
                finish()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onSuccess(event: Event) {
        // Other Event actions are ignored, and only this action reports success to the caller.
        if (event.action == "EVENT_ACTION_GOODS_ORDER_PAY_SUCCESS") {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
