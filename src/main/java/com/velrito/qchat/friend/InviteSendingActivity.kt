/*
 * Composes and sends either a friend invitation or a circle invitation to the user ids passed in
 * the launching intent. onCreate reads the "ids", "names" and optional "circle_id" extras, and
 * whether a circle was loaded decides which path the invite button takes. The prefilled greeting
 * is only the field's hint, so an empty entry sends that greeting instead. Both paths end with
 * RESULT_OK and finish on success, the circle path only after the user confirms a dialog.
 */
package com.velrito.qchat.friend

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.velrito.qchat.R
import com.velrito.qchat.account.dialog.TitleDialog
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.component.LargeButton
import com.velrito.qchat.component.TitleBar
import com.velrito.qchat.manager.account.PrivacyStatus
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.privacyManager

class InviteSendingActivity : BaseActivity(), TitleBar.OnTitleButtonClickListener {

    /**
     * Recipient ids; the circle path invites all of them, the friend path only the first.
     */
    private lateinit var ids:List<String>
    private lateinit var names:String
    /**
     * Stays null when no "circle_id" extra is given, which selects the friend-invite path.
     */
    private var circle:CircleModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_sending)

        ids = intent.getStringArrayListExtra("ids") as List<String>
        names = intent.getStringExtra("names")

        var message:String = ""
        if (intent.hasExtra("circle_id")){
            val circleId = intent.getStringExtra("circle_id")
            circle = circleManager.getCircle(circleId)
            // An unknown circle id shows a toast and closes the screen.
            if (circle == null){
                Toast.makeText(this, "圈子不存在", Toast.LENGTH_SHORT).show()
                finish()
            }else{
                message = "Hi，我拉了个“${circle!!.name}”的圈子，特邀请你加入哦。在这里一起分享相关内容哦！"
            }
        }else{
            message = "Hi ${names}，我想邀请您成为我的好友哦！快快添加！"
        }

        findViewById<TextView>(R.id.name).text = "To: $names"
        val field = findViewById<EditText>(R.id.field)
        field.hint = message

        findViewById<TitleBar>(R.id.title_bar).setOnTitleButtonClickListener(object :TitleBar.OnTitleButtonClickListener{
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        findViewById<LargeButton>(R.id.invite).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Trimmed, so whitespace-only input counts as empty and the hint text is sent.
                var messageTemp = findViewById<EditText>(R.id.field).text.toString().trim()

                if (messageTemp.isEmpty()){
                    messageTemp = findViewById<EditText>(R.id.field).hint.toString()
                }

                if (circle != null){
                    inviteCircle(messageTemp)
                }else{
                    inviteFriend(messageTemp)
                }
            }
        })
    }

    override fun onTitleLeftClick(v: View) {
        finish()
    }

    /**
     * 发送好友邀请
     */
    private fun inviteFriend(message:String){
        val friend = friendManager.getFriend(ids[0])

        // When the user's own privacy status is MASK and this friend's level is PRIVACY, no
        // request is sent; the success toast and RESULT_OK follow straight away.
        if ((privacyManager.privacyStatus == PrivacyStatus.MASK && friend.privacy == PrivacyLevel.PRIVACY)){
            Toast.makeText(this, "已向好友发出邀请", Toast.LENGTH_LONG).show()
            setResult(Activity.RESULT_OK)
            finish()
        }else{
            showProgress("")
            // The callback reports success or an error message; a failure with a null error only
            // dismisses the progress and leaves the screen open.
            friendManager.inviteFriend(friend, message){
                success, error ->
                    dismissProgress()
                    if (success){
                        Toast.makeText(this, "已向好友发出邀请", Toast.LENGTH_LONG).show()
                        setResult(Activity.RESULT_OK)
                        finish()
                    }else if (error != null){
                        Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }
    /**
     * 圈子邀请发出后的提示
     */

    private fun inviteFriendCircle(friendNumber:Int){
        // The dialog's single button sets RESULT_OK and finishes; auto-dismiss is turned off
        // before showing.
        val dialog = TitleDialog()
        dialog.init(object : TitleDialog.OnListener{
            override fun click() {
                setResult(Activity.RESULT_OK)
                finish()
            }
        },"圈子邀请已发出，请提醒您的好友注意查收","你已邀请${friendNumber}位密友入圈，请耐心等候，我们会在第一时间告知密友的入圈信息！",this)

        dialog.isAutoDismiss = false
        dialog.titleSize = 14F
        dialog.finishText = "确定"
        dialog.show(supportFragmentManager, "")
    }

    /**
     * 邀请好友加入圈子
     */
    private fun inviteCircle(message: String){
        showProgress("正在处理...")
        circleManager.inviteJoin(circle!!, ids, message){
            success, error ->
                dismissProgress()
                if (success){
                    // The count shown in the dialog is the number of ids invited, e.g. three ids
                    // give "3".
                    inviteFriendCircle(ids.size)
                }else if (error != null){
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
                }
        }
    }

}
