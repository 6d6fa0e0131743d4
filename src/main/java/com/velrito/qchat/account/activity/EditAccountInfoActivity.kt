/*
 * Lets the signed-in user edit their display name, signature, email and address. On create, the
 * screen fills its fields from the stored detail record keyed by the account's phone. It then
 * registers on the default EventBus so an address picked on another screen can be written back
 * into the address view. Saving first sends the signature, email and address update, and sends the
 * name change only if that succeeds. The screen closes only when both succeed.
 */
package com.velrito.qchat.account.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.view.View
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.friend.FriendDetailModel
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.updateMyInfo

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 修改我的信息页面
 */
class EditAccountInfoActivity : BaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.account_edit_info_activity)
        // The address is not typed in. Tapping it opens a picker screen, and the chosen value
        // comes back through onEventBus.
        findViewById<TextView>(R.id.address).setOnClickListener {
            startActivity(Intent(this, SelectCityOrProvinceAddressActivity::class.java))
        }

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object:TitleBar.OnTitleButtonClickListener{
            override fun onTitleLeftClick(v: View) {
                finish()
            }

        })
        findViewById<LargeButton>(R.id.update_info_btn).setOnClickListener {
            updateMyDetail()
        }
        initView()
        // This is paired with the unregister in onDestroy; without it, "add_address_result" events
        // never reach this screen.
        EventBus.getDefault().register(this)
    }

    private  fun initView(){
        val account = accountManager.currentAccount
        findViewById<AppCompatEditText>(R.id.edit_name).setText(account?.name)
        val id = account?.phone ?: ""
        val friendModel = friendManager.getFriendDetailFromDB(id)
        // If no stored record is found, signature, email and address keep their layout defaults.
        friendModel?.let {
            findViewById<AppCompatEditText>(R.id.edit_signature).setText(it.sign)
            findViewById<AppCompatEditText>(R.id.edit_email).setText(it.email)
            findViewById<TextView>(R.id.address).text = it.address
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * MAIN thread mode is needed because the handler writes to a TextView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event){
        when(event.action){
            "add_address_result" ->{
                // The three parts are joined with no separator, so "A", "B", "C" shows as "ABC".
                // If any part is not a String, the address stays unchanged.
                if(event.obj1 is String && event.obj2 is String && event.obj3 is String){
                    findViewById<TextView>(R.id.address).text = (event.obj1 as String).plus(event.obj2 as String).plus(event.obj3 as String)
                }
            }
        }
    }

    private fun updateMyDetail(){
        val friendModel = FriendDetailModel()
        val name = findViewById<AppCompatEditText>(R.id.edit_name).text.toString()
        val signature = findViewById<AppCompatEditText>(R.id.edit_signature).text.toString()
        val email: String = findViewById<AppCompatEditText>(R.id.edit_email).text.toString()
        val address: String = findViewById<TextView>(R.id.address).text.toString()

        // Only the name is checked; an empty signature, email or address is sent as an empty
        // string.
        if(name.isEmpty()){
            QChatToast.getInstance().show(R.string.error_no_input_account_name)
            return
        }
        val account = accountManager.currentAccount
        val id = account?.phone ?: "error"
        friendModel.id = id
        friendModel.sign = signature
        friendModel.email = email
        friendModel.address = address

        showProgress()
        // 修改个人信息（备注信息）
        friendManager.updateMyDetail(friendModel, { success, result ->
            dismissProgress()
            // The name update runs only after the detail update succeeds and runs without a
            // progress dialog. If it fails, the details are already saved and the screen stays
            // open showing the error.
            if(success){
                // 修改自己名字
                accountManager.updateMyInfo(id, name, null, completion = { infoSuccess, infoResult ->
                    if(infoSuccess){
                        finish()
                        QChatToast.getInstance().show(this.resources.getString(R.string.hint_edit_my_info_success))
                    }else{
                        QChatToast.getInstance().show(infoResult)
                    }
                })
            }else{
                QChatToast.getInstance().show(result)
            }
        })

    }
}
