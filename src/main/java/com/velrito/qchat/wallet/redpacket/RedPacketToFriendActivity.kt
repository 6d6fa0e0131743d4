/*
 * Collects an amount and a greeting for a single friend, validates them, and opens
 * RedPacketCheckoutCounter with a one-packet RedPacketModel of type 0. onCreate registers on
 * EventBus, resolves the friend from the intent id, and then shows that friend's name and avatar,
 * so the friend must be loaded before initView runs. The confirm click runs checkRule, which fills
 * the money and titleStr fields that onClick reads. The send-success event finishes the screen,
 * and onDestroy unregisters it.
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
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.wallet.model.CheckoutCounterModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

open class RedPacketToFriendActivity : BaseActivity(), View.OnClickListener ,TextWatcher{
    /**
     * Mirrors the raw amount text into the display on each edit, without parsing it.
     */
    open override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
        findViewById<TextView>(R.id.money_display).text=text
    }

    open override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    open override fun afterTextChanged(s: Editable?) {

    }

    /**
     * Assigned only in setFriendId when the id extra is present. initView reads it, so the
     * activity must be started with a friend id, as launch does.
     */
    private lateinit var friend: FriendModel

    open override fun onClick(v: View?) {


        when (v?.id) {
            R.id.btn_confirm -> {
                if(checkRule()){
                    // Converts the amount to cents by multiplying by 100 and rounding, so 0.5 yuan
                    // becomes 50 and 2.1 (2.0999999 as a Float) 210. The same value goes into both
                    // models.
                    val model = CheckoutCounterModel("奇聊红包", "红包金额(元)", Math.round(money*100))

                    val redPacketModel=RedPacketModel()
                    redPacketModel.sender=accountManager.currentAccount?.phone?:""
                    redPacketModel.amount= Math.round(money*100)
                    redPacketModel.receiver = friendId!!
                    // A friend packet always has a count of 1 and a type of 0, independent of any
                    // split mode.
                    redPacketModel.count=1
                    // An empty greeting falls back to the default blessing text.
                    redPacketModel.title=if(titleStr.isNotEmpty())titleStr else "恭喜发财,万事大吉"
                    redPacketModel.type=0

                    RedPacketCheckoutCounter.newInstance(model,redPacketModel).show(
                        supportFragmentManager, RedPacketCheckoutCounter::class.java.name
                    )
                }


            }

        }
    }

    /**
     * Parses the greeting and amount into fields first, with an empty or invalid amount becoming
     * 0. It then stops at the first failing rule with a toast: amount at or below zero, below
     * 0.01, above 1000, or greeting longer than 20 characters. For example, an input of "abc"
     * parses to 0 and fails the first rule.
     */
    private fun checkRule():Boolean{
        val market_name = findViewById<EditText>(R.id.title_str)
        titleStr=market_name.text.toString()

        val money_edit = findViewById<EditText>(R.id.money_edit)

        val input=money_edit.text.toString()
        money= if(input.isNotEmpty()) input.toFloatOrNull()?:0f else 0f

        if(money <= 0){
            QChatToast.getInstance().show("  红包金额不能为0")
            return false
        }
        if(money<0.01f){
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
        return true

    }
    companion object {
        private const val PARAM_FRIEND_ID = "param_friend_id"

        /**
         * Does nothing when the context is null; otherwise it puts the id into the intent extra
         * that initData reads.
         */
        fun launch(context: Context?, friendId: String) {
            if (context == null) return
            val i = Intent(context, RedPacketToFriendActivity::class.java)
            i.putExtra(PARAM_FRIEND_ID, friendId)
            context.startActivity(i)
        }
    }

    private var friendId: String? = null
    private var money:Float=0f
    private var titleStr:String=""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_red_packet_to_friend)

        // Registration comes before the friend lookup, and onDestroy removes it.
        EventBus.getDefault().register(this)
        initData()
        initView()




    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(e: Event){
        // Only the send-success action closes the screen.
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
        val cicrleName= findViewById<TextView>(R.id.name)
        // Both the name and the avatar come from the friend resolved in initData.
        cicrleName.text=friend.displayName

        var circleAvatar=findViewById<RoundedImageView>(R.id.avatar)
        circleAvatar.loadForAvatar(friend.avatar)

        val btn = findViewById<LargeButton>(R.id.btn_confirm)
        btn.setOnClickListener(this)
        val money_eidt = findViewById<EditText>(R.id.money_edit)

        money_eidt.addTextChangedListener(this)



    }

    private fun setFriendId(id: String?) {
        friendId = id
        // The lookup result is asserted non-null, so an id that friendManager does not know throws
        // here during onCreate.
        if (friendId != null) friend = friendManager.getFriend(friendId!!)!!
    }


    private fun initData() {
        setFriendId(intent.getStringExtra(PARAM_FRIEND_ID))
    }
}
