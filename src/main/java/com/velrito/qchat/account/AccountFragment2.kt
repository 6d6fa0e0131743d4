/*
 * Renders the signed-in user's account page: a grid of related accounts to switch between, a
 * profile header, per-account counts, an unread-invite dot and a set of blocks that each open
 * another screen. onViewCreated registers with EventBus, attaches the adapter and click listeners
 * and fills every section once. After that, onEventBus refreshes the profile, dot or account grid
 * when a matching action arrives, while onResume re-reads the counts. Tapping an account tile goes
 * through switchingAccount, which asks accountManager to switch and reports the result with a
 * toast.
 */
package com.velrito.qchat.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.util.Pair
import android.support.v7.widget.GridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.velrito.qchat.R
import com.velrito.qchat.account.activity.AboutUsActivity
import com.velrito.qchat.account.activity.AccountDetailsActivity
import com.velrito.qchat.account.activity.ConcealActivity
import com.velrito.qchat.account.activity.FeedbackActivity
import com.velrito.qchat.account.activity.HelpActivity
import com.velrito.qchat.account.activity.MyCollectionActivity
import com.velrito.qchat.account.activity.MyVoiceImgActivity
import com.velrito.qchat.account.activity.SettingActivity
import com.velrito.qchat.account.dialog.ShareAppDialog
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.loadForAvatar
import com.velrito.qchat.friend.InviteActivity
import com.velrito.qchat.friend.InviteHistoryActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.account.friendManager
import com.velrito.qchat.manager.account.relatedManager
import com.velrito.qchat.manager.account.unreadCenter
import com.velrito.qchat.wallet.activity.WalletMainActivity

import kotlinx.android.synthetic.main.fragment_account2.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * One onClick serves every menu block, dispatching on the clicked view's id.
 */
class AccountFragment2 : Fragment(), View.OnClickListener {

    companion object {
        const val TAG = "AccountFragment2"
        fun newInstance(): AccountFragment2 {
            return AccountFragment2()
        }
    }

    /**
     * Kept for the fragment's lifetime, not per view, so each newly created view reattaches the
     * same adapter.
     */
    private lateinit var adapter: AccountAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The lambda receives the phone of the tapped account tile and hands it to
        // switchingAccount.
        adapter = AccountAdapter { phone -> switchingAccount(phone) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Registered with each view and unregistered in onDestroyView.
        EventBus.getDefault().register(this)
        // Five cells per row. With four or fewer accounts the add tile follows them, so three
        // accounts fill four cells of the first row.
        list.layoutManager = GridLayoutManager(context, 5)
        // Zero change and add durations make adapter.reset redraw the grid at once, without item
        // animations.
        list.itemAnimator!!.changeDuration = 0L
        list.itemAnimator!!.addDuration = 0L
        list.adapter = adapter
        refreshAccountList()
        updateProfile()
        updateDot()
        profile_block.setOnClickListener(this)
        voiceimg_block.setOnClickListener(this)
        circle_block.setOnClickListener(this)
        collection_block.setOnClickListener(this)
        wallet.setOnClickListener(this)
        privacy.setOnClickListener(this)
        invite_history.setOnClickListener(this)
        discover_friends.setOnClickListener(this)
        share_qchat.setOnClickListener(this)
        about_us.setOnClickListener(this)
        evaluate_us.setOnClickListener(this)
        feedback.setOnClickListener(this)
        help.setOnClickListener(this)
        setting.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Read on every resume, so the counts catch up after returning from screens such as
        // MyVoiceImgActivity or MyCollectionActivity.
        voiceimg_count.text = configManager.voiceimgCount.toString()
        moment_count.text = configManager.momentCount.toString()
        collection_count.text = configManager.collectionCount.toString()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * A null view gives a null id, which matches no branch, so the click is ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.invite_history -> {
                activity?.let { startActivity(Intent(it, InviteHistoryActivity::class.java)) }
            }
            R.id.discover_friends -> {
                activity?.let { startActivity(Intent(it, InviteActivity::class.java)) }
            }
            R.id.about_us -> {
                activity?.let { startActivity(Intent(it, AboutUsActivity::class.java)) }
            }
            R.id.feedback -> {
                activity?.let { it.startActivity(Intent(it, FeedbackActivity::class.java)) }
            }
            R.id.wallet -> {
                activity?.let { startActivity(Intent(it, WalletMainActivity::class.java)) }
            }
            R.id.privacy -> {
                activity?.let { startActivity(Intent(it, ConcealActivity::class.java)) }
            }
            R.id.evaluate_us -> {
                context?.let { context ->
                    try {
                        // The market scheme needs an installed store app. Without one,
                        // startActivity throws ActivityNotFoundException and a short toast is
                        // shown instead.
                        val uri = Uri.parse("market://details?id=" + context.packageName)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(context, "未安装应用市场", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            R.id.help -> {
                activity?.let { it.startActivity(Intent(it, HelpActivity::class.java)) }
            }
            R.id.setting -> {
                activity?.let { it.startActivity(Intent(it, SettingActivity::class.java)) }
            }
            R.id.share_qchat -> {
                activity?.let {
                    val dialog = ShareAppDialog.newInstance()
                    dialog.show(it.supportFragmentManager, "shareAppDialog")
                }
            }
            R.id.circle_block -> {
                activity?.let {
                    // With no current account the literal "error" is passed as the phone.
                    val phone = accountManager.currentAccount?.phone ?: "error"
                    AccountMomentActivity.launch(it, phone)
                }
            }
            R.id.profile_block -> {
                activity?.let {
                    // The avatar view is paired with the name "image" and handed to
                    // AccountDetailsActivity.launch.
                    AccountDetailsActivity.launch(it,
                        Pair<View, String>(avatar, "image")
                    )
                }
            }
            R.id.voiceimg_block -> {
                activity?.let { startActivity(Intent(it, MyVoiceImgActivity::class.java)) }
            }
            R.id.collection_block -> {
                activity?.let { startActivity(Intent(it, MyCollectionActivity::class.java)) }
            }
        }
    }

    /**
     * Avatar and name come straight from the current account. The signature is read from the local
     * database first and fetched from the server only when no local record exists. An empty
     * signature shows a placeholder text.
     */
    private fun updateProfile() {
        val account = accountManager.currentAccount
        avatar.loadForAvatar(account?.avatar)
        username.text = account?.name
        val friendManager = friendManager
        // Without a current account the lookup uses the literal "error" as the phone.
        var friendDetail = friendManager.getFriendDetailFromDB(account?.phone ?: "error")
        if (friendDetail != null) {
            phone.text = if (friendDetail.sign.isNotEmpty()) friendDetail.sign else "暂无签名"
        } else {
            // This is asynchronous, so the callback writes to the view only if it still exists.
            friendManager.getFriendDetailFromServer(account?.phone ?: "error") { friendDetailModel, _ ->
                phone?.text = if (friendDetailModel?.sign.isNullOrEmpty()) {
                    "暂无签名"
                } else {
                    friendDetailModel?.sign
                }
            }
        }
    }

    private fun updateDot() {
        val unreadCenter = unreadCenter
        // Unread invites of both kinds are summed. For example, 2 + 0 = 2 shows the dot, while 0 +
        // 0 sets it to GONE so it takes no space.
        val unread = unreadCenter.getInvite(0) + unreadCenter.getInvite(1)
        invite_history_dot.visibility = if (unread > 0) View.VISIBLE else View.GONE
    }

    private fun refreshAccountList() {
        // The list mixes account objects with a string marker, so the adapter has to handle both
        // item types.
        val accounts = arrayListOf<Any>()
        accounts.addAll(relatedManager.getAllAccounts())
        // The marker is appended only while fewer than five accounts exist. Three accounts give
        // four items ending in "ADD_ACCOUNT", while five accounts give five items and no marker.
        if (accounts.size < 5) {
            accounts.add("ADD_ACCOUNT")
        }
        adapter.reset(accounts)
        // Returns to the first tile after every rebuild.
        list.scrollToPosition(0)
    }

    private fun switchingAccount(phone: String) {
        val currentAccount = accountManager.currentAccount
        // Tapping the account already in use does nothing. The phone is non-null, so with no
        // current account the comparison fails and the switch proceeds.
        if (phone == currentAccount?.phone) return
        (activity as? BaseActivity)?.showProgress("正在切换账号")
        // The callback may run after the fragment is detached. Toasts go through context?.let, and
        // the count views are written only while they exist.
        accountManager.switchAccount(phone) { result, errorMsg ->
            if (result) {
                context?.let { Toast.makeText(it, "切换成功", Toast.LENGTH_SHORT).show() }
                // Only the counts are written here. The profile header is refreshed by onEventBus
                // when the current-account events arrive.
                voiceimg_count?.text = configManager.voiceimgCount.toString()
                moment_count?.text = configManager.momentCount.toString()
                collection_count?.text = configManager.collectionCount.toString()
            } else {
                // A null error message falls back to a generic failure text. In both branches the
                // progress dialog is dismissed afterwards.
                context?.let { Toast.makeText(it, if (null == errorMsg) "切换失败" else errorMsg, Toast.LENGTH_SHORT).show() }
            }
            (activity as? BaseActivity)?.dismissProgress()
        }
    }

    /**
     * MAIN delivery runs each handler on the UI thread, so the view updates inside it can touch
     * views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // The will-change action and any unknown action are ignored. The two current-account
        // actions both reload the profile header.
        when (event.action) {
            "event_current_account_did_changed" -> {
                updateProfile()
            }
            "event_current_account_info_changed" -> {
                updateProfile()
            }
            "event_current_account_will_change" -> {
            }
            "event_dot_changed" -> {
                updateDot()
            }
            "event_account_group_changed" -> {
                // A change to the set of related accounts rebuilds the whole grid, including
                // whether the add tile appears.
                refreshAccountList()
            }
            else -> {
            }
        }
    }

}
