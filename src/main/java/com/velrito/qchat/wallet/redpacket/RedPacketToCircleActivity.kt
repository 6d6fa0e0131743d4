/*
 * Collects an amount, packet count, greeting and split mode for a circle, validates them, and
 * opens the RedPacketCheckoutCounter dialog with a checkout model and a filled RedPacketModel.
 * onCreate must resolve the circle from the launch intent before initView, because the headcount
 * label depends on it. The confirm click runs checkRule, which stores the parsed inputs in the
 * money, count and titleStr fields that onClick then reads. The screen stays registered on
 * EventBus until onDestroy, and it finishes when the send-success event arrives.
 */
package com.velrito.qchat.wallet.redpacket

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.wallet.model.CheckoutCounterModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RedPacketToCircleActivity : BaseActivity(), View.OnClickListener ,TextWatcher{
    /**
     * Copies the raw text of the amount field into the display on every edit, without parsing it,
     * so an entry that will fail validation still shows as typed.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        findViewById<TextView>(R.id.money_display).text=text
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun afterTextChanged(s: Editable?) {

    }

    /**
     * Stays null when the intent carries no circle id. Member-based counts then treat the circle
     * as having zero members.
     */
    private var circle: CircleModel? = null

    override fun onClick(v: View?) {


        when (v?.id) {
            R.id.btn_confirm -> {
                if(checkRule()){
                    // Converts yuan to cents by multiplying by 100 and rounding to the nearest cent,
                    // so 12.5 becomes 1250 and 2.1 (2.0999999 as a Float) 210. Both the checkout
                    // model and the packet use this same value.
                    val model = CheckoutCounterModel("奇聊红包", "红包金额(元)", Math.round(money*100))

                    val redPacketModel=RedPacketModel()
                    redPacketModel.sender=accountManager.currentAccount?.phone?:""
                    redPacketModel.amount= Math.round(money*100)
                    redPacketModel.receiver = circleId!!
                    redPacketModel.count=count
                    // An empty greeting falls back to the default blessing text.
                    redPacketModel.title=if(titleStr.isNotEmpty())titleStr else "恭喜发财,万事大吉"
                    // Stores the current split mode (1 or 2) as the packet type.
                    redPacketModel.type=mode

                    RedPacketCheckoutCounter.newInstance(model,redPacketModel).show(
                        supportFragmentManager, RedPacketCheckoutCounter::class.java.name
                    )
                }


            }
            // Toggles between mode 1 and mode 2 and rewrites both labels, so the hint names the
            // current mode and the link offers the other one.
            R.id.mode_change->{
                if(mode == 1){
                    mode=2
                    findViewById<TextView>(R.id.mode_current).text = "当前为拼手气红包,"
                    findViewById<TextView>(R.id.mode_change).text = "改为普通红包"
                }else{
                    mode=1
                    findViewById<TextView>(R.id.mode_current).text = "当前为普通红包,"
                    findViewById<TextView>(R.id.mode_change).text = "改为拼手气红包"
                }

            }
        }
    }

    /**
     * Reads all three inputs into fields before checking them, and an empty or unparseable amount
     * or count becomes 0. The checks run in order, and the first failure shows a toast and returns
     * false: non-positive amount, non-positive count, less than 0.01 per packet, more than 1000, greeting over 20
     * characters, and more packets than the headcount. For example, 0.05 spread over 10 packets
     * fails because 0.05 < 0.1.
     */
    private fun checkRule():Boolean{
        val market_name = findViewById<EditText>(R.id.title_str)
        titleStr=market_name.text.toString()

        val money_edit = findViewById<EditText>(R.id.money_edit)

        val input=money_edit.text.toString()
        money= if(input.isNotEmpty()) input.toFloatOrNull()?:0f else 0f

        val count_eidt = findViewById<EditText>(R.id.count_eidt)
        val countInput = count_eidt.text.toString()
        count=if(countInput.isNotEmpty()) countInput.toIntOrNull()?:0 else 0

        if(money <= 0){
            QChatToast.getInstance().show("  红包金额不能为0")
            return false
        }
        if(count <= 0){
            QChatToast.getInstance().show("红包个数不能少于1个")
            return false
        }
        if(money<0.01f*count){
            QChatToast.getInstance().show("单个红包不能低于0.01元")
            return false
        }

        if(money > 1000){
            QChatToast.getInstance().show("金额不能超过1000元")
            return false
        }

        if (titleStr.length>20){
            QChatToast.getInstance().show("祝福语不能超过20个字")
            return false
        }

        // The headcount is the member list size plus one, matching the count_tips label, so a
        // circle with 4 members allows up to 5 packets.
        if(count>(circle?.members?.size?:0)+1){
            QChatToast.getInstance().show("金额个数不能超过圈子成员数")
            return false
        }
        return true

    }
    companion object {
        private const val PARAM_CIRCLE_ID = "param_circle_id"

        /**
         * Returns silently for a null context. The parameter named friendId is stored under the
         * circle id key.
         */
        fun launch(context: Context?, friendId: String) {
            if (context == null) return
            val i = Intent(context, RedPacketToCircleActivity::class.java)
            i.putExtra(PARAM_CIRCLE_ID, friendId)
            context.startActivity(i)
        }
    }

    private var circleId: String? = null
    private var money:Float=0f
    private var titleStr:String=""
    private var count:Int=0
    /**
     * Starts at 2, so the first mode_change click switches to mode 1.
     */
    private var mode=2//1为普通红包 2为拼手气

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet_to_circle)
        initData()
        initView()

        EventBus.getDefault().register(this)


    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: Event){
        // Only the send-success action closes the screen; other actions are ignored.
        when(e.action){
            "event_send_red_packet_success"->{
                finish()

            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(){
        val titleBar = findViewById<TitleBar>(R.id.title_bar)
        titleBar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                super.onTitleLeftClick(v)
                finish()
            }

        })
        val btn = findViewById<LargeButton>(R.id.btn_confirm)
        btn.setOnClickListener(this)
        val money_eidt = findViewById<EditText>(R.id.money_edit)

        money_eidt.addTextChangedListener(this)

        val changeToText = findViewById<TextView>(R.id.mode_change)
        changeToText.setOnClickListener(this)

        // Shows the member count plus one, or 1 when no circle was resolved.
        findViewById<TextView>(R.id.count_tips).text="本群共${(circle?.members?.size?:0)+1}人"

    }

    private fun setCircleId(id: String?) {
        circleId = id
        // The circle is looked up only when an id is present; otherwise it keeps its null value.
        if (circleId != null) circle = circleManager.getCircle(circleId!!)
    }


    private fun initData() {
        setCircleId(intent.getStringExtra(PARAM_CIRCLE_ID))
    }
}
