/*
 * Drives the app's wallet and payment screens under Robolectric, from launch to result, against
 * the stub server. Each test first builds its accounts, friendships, balances and orders on the
 * server through Peer HTTP calls, then moves through screens by clicks via AppFlow, waiting on
 * fragments, rows and toasts rather than sleeping. Amounts on the server are in fen while the
 * screens show yuan, so each check converts: 1234 fen is read as 12.34. Dialogs are looked up in
 * the fragment manager that owns them, and an old dialog must be gone before another of the same
 * type is looked up. The WeiXinHolder shadow is shared by every test through a static flag that
 * only the polling test sets and clears.
 */
package com.velrito.qchat

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.chat.ChatActivity
import com.velrito.qchat.common.requireView
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.walletManager
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.wallet.GoodsOrderCheckoutCounter
import com.velrito.qchat.wallet.activity.BindAlipayActivity
import com.velrito.qchat.wallet.activity.CancelBindAlipayActivity
import com.velrito.qchat.wallet.activity.FriendRechargeActivity
import com.velrito.qchat.wallet.activity.GoodsOrderActivity
import com.velrito.qchat.wallet.activity.PayHistoryActivity
import com.velrito.qchat.wallet.activity.PaymentSecurityActivity
import com.velrito.qchat.wallet.activity.SettingPayPasswordActivity
import com.velrito.qchat.wallet.activity.WalletBalanceActivity
import com.velrito.qchat.wallet.activity.WalletBalanceRechargeActivity
import com.velrito.qchat.wallet.activity.WalletCashWithdrawalActivity
import com.velrito.qchat.wallet.activity.WalletMainActivity
import com.velrito.qchat.wallet.dialog.ChargeCheckoutCounter
import com.velrito.qchat.wallet.dialog.CheckoutCounterDialog
import com.velrito.qchat.wallet.dialog.PayMethodDialog
import com.velrito.qchat.wallet.dialog.PayPasswordDialog
import com.velrito.qchat.wallet.dialog.WalletMoreDialog
import com.velrito.qchat.wallet.redpacket.RedPacketCheckoutCounter
import com.velrito.qchat.wallet.redpacket.RedPacketFragment
import com.velrito.qchat.wallet.redpacket.RedPacketToFriendActivity
import com.velrito.qchat.wallet.redpacket.RedPacketToWhoActivity
import com.velrito.thirdparty.pay.PaySubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import java.util.UUID

/** Wallet and pay (jobs G1-G9) from the app's start against the replacement server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = [WalletJobsTest.InstalledWeChat::class])
class WalletJobsTest : JobsTestBase() {

    // ---- shared steps ----

    /**
     * An account made on the server first (pay password 123456, [fen] in the wallet, Alipay bound
     * when [alipay]: the test's own doing, as the sign-in and payment services cannot run here),
     * then logged in from the launcher.
     */
    private fun logInPrepared(phone: String, name: String, fen: Int, alipay: Boolean = false,
                              prepare: (Peer) -> Unit = {}): MainActivity {
        // The account is set up on the server before the app is launched, so the app's first login
        // already sees the pay password, any Alipay binding, the balance and whatever [prepare]
        // adds, such as friends or orders. A [fen] of 0 skips the credit.
        val me = server.peer(phone).register(name)
        ok(me.call("PUT", "qchat/wallet/$phone", null, "newPassword=123456"))
        if (alipay) ok(me.call("POST", "qchat/third-party-login/alipay/$phone", null, "code=test-auth-code"))
        if (fen > 0) server.credit(phone, fen)
        prepare(me)
        // The app is started, the register screen is awaited, the phone is logged in there, and
        // the main screen opened from it is returned.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, phone)
        return AppFlow.next(register, MainActivity::class.java)
    }

    /** Makes [a] and [b] friends on the server (invite and accept over HTTP). */
    private fun befriend(a: Peer, b: Peer) {
        // [a] is the originator and [b] the accepter. The invite id is read from data._id of the
        // first answer and sent back with method=1 when [b] resolves it. Both calls must return
        // status 200, or ok fails the test.
        val invite = ok(a.call("POST", "qchat/invite", null, "originator=${a.phone}", "accepter=${b.phone}", "content=hi"))
        ok(b.call("POST", "qchat/invite/resolve", null,
                "inviteId=${invite.getAsJsonObject("data").get("_id").asString}", "method=1"))
    }

    /** Me tab -> wallet. */
    private fun openWallet(main: MainActivity): WalletMainActivity {
        main.findViewById<View>(R.id.tab_account).performClick()
        // Lets the main looper run once so the Me tab is in place before its wallet entry is
        // clicked.
        Screens.idle(1)
        main.findViewById<View>(R.id.wallet).performClick()
        return AppFlow.next(main, WalletMainActivity::class.java)
    }

    /** Wallet -> "more" -> the entry at [position] (0 pay security, 1 pay history). */
    private fun walletMore(wallet: WalletMainActivity, position: Int) {
        wallet.findViewById<View>(R.id.btn_right).performClick()
        // The more dialog is found in the wallet's own fragment manager once its view exists, and
        // then the list row at [position] is clicked.
        val more = shown<WalletMoreDialog>(wallet.supportFragmentManager)
        clickRow(more.requireView().findViewById(R.id.list), position)
    }

    /**
     * Polls until the manager's fragments include one of type T that already has a view, and
     * returns the first such fragment. An earlier fragment of the same type still in the manager
     * would be returned instead, so callers close old dialogs first. The non-null assertion relies
     * on the wait returning only after its check has seen a fragment.
     */
    private inline fun <reified T : Fragment> shown(fm: FragmentManager): T {
        var found: T? = null
        AppFlow.waitFor("${T::class.java.simpleName} to show") {
            found = fm.fragments.filterIsInstance<T>().firstOrNull { it.view != null }
            found != null
        }
        return found!!
    }

    /**
     * RecyclerView creates rows during layout. While the list has no child at [position], it is
     * laid out at 720 by 1280 px, which is the config's 360dp by 640dp screen at xhdpi (twice the
     * dp). The holder is looked up again after the wait, because the check only reports that it
     * exists.
     */
    private fun clickRow(list: RecyclerView, position: Int) {
        AppFlow.waitFor("row $position") {
            if (list.childCount <= position) list.layout(0, 0, 720, 1280)
            list.findViewHolderForAdapterPosition(position) != null
        }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /** Waits for a toast of [text] in this test, or for the latest toast to start with it. */
    private fun toastShown(text: String) = AppFlow.waitFor("the toast \"$text\"") {
        // Accepts an exact match anywhere in this test, or the latest toast starting with [text],
        // so a toast with more words after [text] also counts.
        ShadowToast.showedToast(text) || ShadowToast.getTextOfLatestToast()?.startsWith(text) == true
    }

    /** Confirms a checkout counter paying from the wallet: confirm, then the pay password. */
    private fun payFromWallet(counter: CheckoutCounterDialog, password: String) {
        counter.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        // The password dialog is a child of the counter, so it is found in the counter's child
        // fragment manager and not in the activity's.
        val dialog = shown<PayPasswordDialog>(counter.childFragmentManager)
        dialog.requireView().findViewById<EditText>(R.id.pwdEditText).setText(password)
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
    }

    /**
     * Reads the text of the TextView with [id] on this activity as a String, for comparing with
     * expected labels.
     */
    private fun <T : FragmentActivity> T.text(id: Int) = findViewById<TextView>(id).text.toString()

    // ---- jobs ----

    @Test
    fun g1_viewBalance() {
        val phone = "13811000001"
        val main = AppFlow.registerNewAccount(phone, "Ann")
        // The 1234 fen are credited after registration, so the wallet screen reads them from the
        // server when it opens and shows them in yuan as 12.34.
        server.credit(phone, 1234)
        val wallet = openWallet(main)
        AppFlow.waitFor("the balance on the wallet") { wallet.text(R.id.wallet_balance) == "12.34" }
        wallet.findViewById<View>(R.id.launch_wallet_balance).performClick()
        val balance = AppFlow.next(wallet, WalletBalanceActivity::class.java)
        assertEquals("12.34", balance.text(R.id.wallet_balance))
        Screens.shot(balance, "g1-balance")
    }

    @Test
    fun g2_rechargeThroughAPaymentServiceStaysUnpaid() {
        val phone = "13811000002"
        val main = AppFlow.registerNewAccount(phone, "Ben")
        val recharge = rechargeScreen(main)
        recharge.findViewById<EditText>(R.id.edit_balance_rechrage).setText("12.5")
        recharge.findViewById<View>(R.id.btn).performClick()

        // Recharge cannot be paid from the wallet itself: the counter offers Alipay first, WeChat next.
        var counter = shown<ChargeCheckoutCounter>(recharge.supportFragmentManager)
        // The typed 12.5 is shown with two decimals as ￥12.50. The default method label is
        // Alipay's.
        assertEquals("￥12.50", counter.requireView().findViewById<TextView>(R.id.money).text.toString())
        assertEquals("支付宝支付", counter.requireView().findViewById<TextView>(R.id.method).text.toString())
        counter.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        toastShown("支付失败")
        // The counter must be gone before the button is pressed again, or shown would return the
        // old counter instead of the new one.
        AppFlow.waitFor("the counter to close") { !counter.isAdded }

        recharge.findViewById<View>(R.id.btn).performClick()
        counter = shown<ChargeCheckoutCounter>(recharge.supportFragmentManager)
        chooseWeChat(counter)
        Screens.shot(recharge, "g2-checkout")
        counter.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        toastShown("您没有安装微信, 不能使用微信支付")
        // Neither attempt reached the server wallet, so the balance is still 0 fen.
        assertEquals(0, server.wallet(phone).get("amount").asInt)

        // Settled by the test alone (as the payment service would): the wallet shows it when opened.
        server.credit(phone, 1250)
        // Opened again from the main screen, the wallet reads the 1250 fen credited above as
        // 12.50.
        val again = openWallet(main)
        AppFlow.waitFor("the new balance") { again.text(R.id.wallet_balance) == "12.50" }
    }

    /** Me -> wallet -> balance -> recharge. */
    private fun rechargeScreen(main: MainActivity): WalletBalanceRechargeActivity {
        val wallet = openWallet(main)
        wallet.findViewById<View>(R.id.launch_wallet_balance).performClick()
        val balance = AppFlow.next(wallet, WalletBalanceActivity::class.java)
        balance.findViewById<View>(R.id.recharge).performClick()
        return AppFlow.next(balance, WalletBalanceRechargeActivity::class.java)
    }

    /**
     * Row 1 of the pay method list is taken. The wait ends once the counter's method label has
     * changed to WeChat's.
     */
    private fun chooseWeChat(counter: ChargeCheckoutCounter) {
        counter.requireView().findViewById<View>(R.id.pay_method).performClick()
        clickRow(shown<PayMethodDialog>(counter.childFragmentManager).requireView().findViewById(R.id.list), 1)
        AppFlow.waitFor("WeChat chosen") { counter.requireView().findViewById<TextView>(R.id.method).text == "微信支付" }
    }

    @Test
    fun g3_withdrawToAlipay() {
        val phone = "13811000003"
        // The account starts with 5000 fen and a bound Alipay account, which the withdraw screen
        // labels with the account name Cat.
        val wallet = openWallet(logInPrepared(phone, "Cat", 5000, alipay = true))
        wallet.findViewById<View>(R.id.launch_wallet_balance).performClick()
        val balance = AppFlow.next(wallet, WalletBalanceActivity::class.java)
        balance.findViewById<View>(R.id.cash_withdrawal).performClick()
        val withdraw = AppFlow.next(balance, WalletCashWithdrawalActivity::class.java)
        assertEquals("支付宝（Cat）", withdraw.text(R.id.alipay_account))
        withdraw.findViewById<EditText>(R.id.edit_balance_rechrage).setText("10")
        withdraw.findViewById<View>(R.id.btn).performClick()
        // A confirm dialog comes first. The pay password dialog appears only after confirming,
        // here in the activity's own fragment manager.
        shown<NormalDialog>(withdraw.supportFragmentManager).requireView().findViewById<View>(R.id.confirm).performClick()
        val dialog = shown<PayPasswordDialog>(withdraw.supportFragmentManager)
        dialog.requireView().findViewById<EditText>(R.id.pwdEditText).setText("123456")
        Screens.shot(withdraw, "g3-password")
        dialog.requireView().findViewById<View>(R.id.btn_confirm).performClick()
        toastShown("提现成功")
        assertTrue(withdraw.isFinishing)
        // Withdrawing 10 yuan moves 1000 fen from amount into banedAmount, leaving 5000 - 1000 =
        // 4000 available. From here on, the local val hides the server property.
        val server = server.wallet(phone)
        assertEquals(4000, server.get("amount").asInt)
        assertEquals(1000, server.get("banedAmount").asInt)
    }

    @Test
    fun g4_setAndChangePayPassword() {
        val phone = "13811000004"
        val wallet = openWallet(AppFlow.registerNewAccount(phone, "Dan"))
        walletMore(wallet, 0)
        val security = AppFlow.next(wallet, PaymentSecurityActivity::class.java)

        // Set: the SMS code the app shows, then the same six digits twice.
        ShadowToast.reset()
        // ShadowToast was reset just before this click, so the four-digit toast awaited next can
        // only come from this screen. That toast's text is typed back as the SMS code.
        security.findViewById<View>(R.id.wallet_set_password).performClick()
        var setting = AppFlow.next(security, SettingPayPasswordActivity::class.java)
        AppFlow.waitFor("the SMS code") { ShadowToast.getTextOfLatestToast()?.matches(Regex("\\d{4}")) == true }
        setting.findViewById<EditText>(R.id.edit_code).setText(ShadowToast.getTextOfLatestToast())
        enterPassword(setting, listOf("", "123456", "123456"))
        toastShown("创建密码成功")
        // The app's wallet learns of the new password asynchronously, so the test waits before
        // starting the change.
        AppFlow.waitFor("the wallet to know the password") { accountWallet().isSetPassword }

        // Change: the old password first, then the new one twice.
        security.findViewById<View>(R.id.wallet_set_password).performClick()
        setting = AppFlow.next(security, SettingPayPasswordActivity::class.java)
        enterPassword(setting, listOf("123456", "654321", "654321"))
        toastShown("修改密码成功")
        // The server accepts 654321, which shows that the change reached the server and not just
        // the screen.
        ok(server.peer(phone).call("POST", "qchat/wallet/$phone/verify-password", null, "password=654321"))
    }

    /**
     * Returns the wallet held by walletManager; its isSetPassword flag is what the set step waits
     * on.
     */
    private fun accountWallet() = walletManager.wallet

    /** Presses the screen's button after each entry; waits for each step's answer. */
    private fun enterPassword(setting: SettingPayPasswordActivity, entries: List<String>) {
        // Hints expected after each press: after the first, a prompt for six digits; after the
        // second, a prompt to repeat them; after the third, nothing to wait for. When setting a
        // password, the first entry is empty, so that press sends no typed password. When changing
        // one, the first entry is the old password.
        val hints = listOf("请输入任意6位数字", "请再次输入刚才的6位数字", null)
        entries.forEachIndexed { i, entry ->
            if (entry.isNotEmpty()) setting.findViewById<EditText>(R.id.pwdEditText).setText(entry)
            setting.findViewById<View>(R.id.btn).performClick()
            hints[i]?.let { hint -> AppFlow.waitFor("the hint $hint") { setting.text(R.id.input_password_hint) == hint } }
        }
    }

    @Test
    fun g5_bindAlipayIsRefusedAndUnbind() {
        // Alipay sign-in is not rebuilt: binding from the app ends refused.
        val phone = "13811000005"
        // The account has no Alipay binding, so the security screen's Alipay entry opens the bind
        // screen rather than the unbind one.
        val wallet = openWallet(logInPrepared(phone, "Eve", 0))
        walletMore(wallet, 0)
        val security = AppFlow.next(wallet, PaymentSecurityActivity::class.java)
        security.findViewById<View>(R.id.wallet_alipay_bind).performClick()
        val bind = AppFlow.next(security, BindAlipayActivity::class.java)
        bind.findViewById<View>(R.id.btn_bind).performClick()
        toastShown("绑定失败")
        // The refused bind leaves the current account's alipay field null.
        assertEquals(null, accountManager.currentAccount!!.alipay)
    }

    @Test
    fun g5_unbindAlipay() {
        val phone = "13811000015"
        // With Alipay bound on the server first, the same entry opens the unbind screen.
        val wallet = openWallet(logInPrepared(phone, "Fay", 0, alipay = true))
        walletMore(wallet, 0)
        val security = AppFlow.next(wallet, PaymentSecurityActivity::class.java)
        security.findViewById<View>(R.id.wallet_alipay_bind).performClick()
        val cancel = AppFlow.next(security, CancelBindAlipayActivity::class.java)
        cancel.findViewById<View>(R.id.btn).performClick()
        shown<NormalDialog>(cancel.supportFragmentManager).requireView().findViewById<View>(R.id.confirm).performClick()
        toastShown("已取消绑定")
        // After the confirm, the current account has no Alipay binding.
        assertEquals(null, accountManager.currentAccount!!.alipay)
    }


    @Test
    fun g6_sendRedPacketToAFriend() {
        val phone = "13811000006"
        val bob = server.peer("13911000006").register("Bob")
        // Bob invites and this account accepts inside prepare, so the friendship exists before the
        // app logs in, and Bob is the only friend to pick.
        val wallet = openWallet(logInPrepared(phone, "Gus", 5000) { me -> befriend(bob, me) })
        // Bob logs in and opens his socket so he receives the red packet message that the app
        // sends.
        bob.login()
        bob.connect()
        val edit = redPacketScreen(wallet)
        edit.findViewById<EditText>(R.id.title_str).setText("新年快乐")
        redPacket(edit, "1.5", "123456")
        toastShown("发送红包成功")
        Screens.shot(edit, "g6-sent")

        // The friend gets a type-6 message whose describe1 is the red packet (order) id.
        var packet: JsonObject? = null
        AppFlow.waitFor("the red packet at the friend") {
            // Each received item's package is parsed, and the first one with type 6 is kept.
            packet = bob.received().map { pkg(it) }.firstOrNull { it.get("type")?.asInt == 6 }
            packet != null
        }
        assertEquals("新年快乐", packet!!.get("content").asString)
        // 1.5 yuan is 150 fen, so 5000 - 150 = 4850 fen remain.
        assertEquals(4850, server.wallet(phone).get("amount").asInt)
        // Bob fetches the packet by the id carried in describe1 and sees its amount of 150 fen.
        val detail = ok(bob.call("GET", "qchat/redpacket/${packet!!.get("describe1").asString}", null)).getAsJsonObject("data")
        assertEquals(150, detail.get("amount").asInt)
        bob.close()
    }

    /** Wallet -> red packets -> the first friend. */
    private fun redPacketScreen(wallet: WalletMainActivity): RedPacketToFriendActivity {
        wallet.findViewById<View>(R.id.red_envelopes).performClick()
        val who = AppFlow.next(wallet, RedPacketToWhoActivity::class.java)
        // The friend list sits in the activity's first fragment, and row 0 is picked.
        clickRow(who.fragments[0].requireView().findViewById(R.id.list), 0)
        return AppFlow.next(who, RedPacketToFriendActivity::class.java)
    }

    /** Types [yuan] on the red packet screen and pays it from the wallet with [password]. */
    private fun redPacket(edit: RedPacketToFriendActivity, yuan: String, password: String) {
        edit.findViewById<EditText>(R.id.money_edit).setText(yuan)
        edit.findViewById<View>(R.id.btn_confirm).performClick()
        val counter = shown<RedPacketCheckoutCounter>(edit.supportFragmentManager)
        // The counter shows the typed yuan with two decimals, so "1.5" becomes ￥1.50 and "2.11"
        // stays ￥2.11.
        assertEquals("￥%.2f".format(yuan.toDouble()), counter.requireView().findViewById<TextView>(R.id.money).text.toString())
        payFromWallet(counter, password)
    }

    @Test
    fun g7_openARedPacket() {
        val phone = "13811000007"
        val bob = server.peer("13911000007").register("Bob")
        val main = logInPrepared(phone, "Hal", 0) { me -> befriend(bob, me) }
        bob.login()
        bob.connect()
        // Bob gets 1000 fen and the pay password 111111, the password sendRedPacket pays with, so
        // his 888 fen packet can be bought.
        server.credit(bob.phone, 1000)
        ok(bob.call("PUT", "qchat/wallet/${bob.phone}", null, "newPassword=111111"))
        val rpId = sendRedPacket(bob, phone, 888)
        // The app must hold the message locally before the chat screen opens.
        AppFlow.waitFor("the red packet message") { redPacketMessage(bob.phone) != null }

        // The chat is launched directly, with Bob's phone as the session id.
        ChatActivity.launch(main, bob.phone, 0)
        val chat = AppFlow.next(main, ChatActivity::class.java)
        val list = chat.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("the red packet on the chat screen") { chatRow(list, "大吉大利") != null }
        // The bubble is found by the default title that sendRedPacket uses.
        chatRow(list, "大吉大利")!!.performClick()
        val packet = shown<RedPacketFragment>(chat.supportFragmentManager)
        packet.requireView().findViewById<View>(R.id.open).performClick()
        // Opening moves all 888 fen into this wallet, which started at 0.
        AppFlow.waitFor("the money in the wallet") { server.wallet(phone).get("amount").asInt == 888 }
        AppFlow.waitFor("the red packet detail") {
            packet.requireView().findViewById<RecyclerView>(R.id.list).adapter!!.itemCount == 2
        }
        Screens.shot(chat, "g7-opened")
        // Opening the packet also marks the stored message as read, giving it a positive readTime.
        assertTrue(redPacketMessage(bob.phone)!!.readTime > 0)

        // The sender learns who took it (intent 7).
        AppFlow.waitFor("the result at the sender") { bob.received().any { it.get("intent").asInt == 7 } }
        // The intent-7 package names the packet by redPacketId, which must match the order id that
        // sendRedPacket returned.
        val result = pkg(bob.received().first { it.get("intent").asInt == 7 })
        assertEquals(rpId, result.get("redPacketId").asString)
        bob.close()
    }

    /**
     * Returns the first type-6 message in the session keyed by [sessionId], or null while the
     * session or the message is missing.
     */
    private fun redPacketMessage(sessionId: String) =
            sessionManager.getSession(sessionId)?.let { s -> messageManager.getMessages(s, null).firstOrNull { it.type == 6 } }

    /** The red packet bubble on the chat screen that reads [text]. */
    private fun chatRow(list: RecyclerView, text: String): View? =
            (0 until list.childCount).map { list.getChildAt(it) }
                    .lastOrNull { text(it, R.id.red_packet_text) == text }?.findViewById(R.id.container)

    @Test
    fun g8_paymentHistory() {
        val phone = "13811000008"
        // The purchase is made over HTTP in prepare, before login, so the history has one record
        // when it opens.
        val wallet = openWallet(logInPrepared(phone, "Ivy", 2000) { p ->
            // A friend seat bought from the wallet before: one record
            buy(p, 5, 1, 999, "123456")
        })
        walletMore(wallet, 1)
        val history = AppFlow.next(wallet, PayHistoryActivity::class.java)
        val list = history.findViewById<RecyclerView>(R.id.list)
        // The list is laid out on each poll so its rows get created. Exactly one row is expected.
        AppFlow.waitFor("the record") { list.layout(0, 0, 720, 1280); list.childCount == 1 }
        assertEquals("好友席位", list.getChildAt(0).findViewById<TextView>(R.id.title).text.toString())
        Screens.shot(history, "g8-history")
    }

    @Test
    fun g9_buyFriendSeats() {
        val phone = "13811000009"
        val wallet = openWallet(logInPrepared(phone, "Jay", 2000))
        wallet.findViewById<View>(R.id.renew).performClick()
        val seats = AppFlow.next(wallet, FriendRechargeActivity::class.java)
        // One seat costs 5.00 at first. Adding one makes two seats, which cost 10.00.
        AppFlow.waitFor("the seat price") { seats.text(R.id.total_price) == "5.00￥" }
        seats.findViewById<View>(R.id.count_add).performClick()
        assertEquals("2席", seats.text(R.id.count))
        assertEquals("10.00￥", seats.text(R.id.total_price))
        seats.findViewById<View>(R.id.buy).performClick()
        val order = AppFlow.next(seats, GoodsOrderActivity::class.java)
        assertEquals("10.00￥", order.text(R.id.cost))
        order.findViewById<View>(R.id.buy).performClick()
        payFromWallet(shown<GoodsOrderCheckoutCounter>(order.supportFragmentManager), "123456")
        AppFlow.waitFor("the order screen to close paid") { order.isFinishing }
        // 10.00 yuan is 1000 fen, so 2000 - 1000 = 1000 fen remain.
        assertEquals(1000, server.wallet(phone).get("amount").asInt)
    }

    // ---- rules ----

    @Test
    fun rules_fenAndYuanWrongPasswordInsufficientBalance() {
        // 2.10 yuan in the wallet; typed amounts leave in fen (2.11 and 2.1 are 2.1099999 and 2.0999999 as Floats).
        val phone = "15911000001"
        // Bob is only the friend to pick. He never logs in or connects.
        val bob = server.peer("15911000011").register("Bob")
        val wallet = openWallet(logInPrepared(phone, "Kim", 210) { me -> befriend(bob, me) })
        // The 210 fen show as 2.10.
        AppFlow.waitFor("the balance on the wallet") { wallet.text(R.id.wallet_balance) == "2.10" }
        val edit = redPacketScreen(wallet)
        // With an amount the wallet can cover, the wrong password 111111 gets the password error.
        redPacket(edit, "2.1", "111111")
        toastShown("密码错误")
        // 2.11 yuan is 211 fen, one more than the 210 held, so the payment is refused and the
        // balance stays at 210.
        redPacket(edit, "2.11", "123456")
        toastShown("钱包余额不足")
        assertEquals(210, server.wallet(phone).get("amount").asInt)
        // 2.1 yuan comes to exactly 210 fen despite the Float rounding, so this payment empties
        // the wallet.
        redPacket(edit, "2.1", "123456")
        toastShown("发送红包成功")
        assertEquals(0, server.wallet(phone).get("amount").asInt)
        // The wallet keeps two decimals; the balance screen drops a zero fraction.
        AppFlow.waitFor("the new balance") { wallet.text(R.id.wallet_balance) == "0.00" }
        wallet.findViewById<View>(R.id.launch_wallet_balance).performClick()
        // The balance screen shows 0 for 0 fen, while the wallet screen shows 0.00.
        assertEquals("0", AppFlow.next(wallet, WalletBalanceActivity::class.java).text(R.id.wallet_balance))
    }

    @Test
    fun rules_redPacketExpiredFinishedOrReceived() {
        val phone = "15911000002"
        val bob = server.peer("15911000012").register("Bob")
        // Set in prepare to the Peer registered for this phone, so it acts for the same account
        // outside the app.
        lateinit var elsewhere: Peer // this account on another device
        val main = logInPrepared(phone, "Lin", 0) { me -> befriend(bob, me); elsewhere = me }
        bob.login()
        bob.connect()
        server.credit(bob.phone, 1000)
        ok(bob.call("PUT", "qchat/wallet/${bob.phone}", null, "newPassword=111111"))
        // One sent more than a day ago, a group packet of one share its sender took, one taken on the other device.
        sendRedPacket(bob, phone, 100, "旧的", sendTime = System.currentTimeMillis() - 25 * 3600_000L)
        // The packet sent before this one has a sendTime 25 * 3600_000 ms, or 25 hours, in the
        // past, which is more than a day. This one is type 1, and Bob takes its single share right
        // away, leaving nothing for this account.
        val finished = sendRedPacket(bob, phone, 200, "抢光", type = 1)
        ok(bob.call("POST", "qchat/redpacket/receive/$finished", null, "user=${bob.phone}"))
        val taken = sendRedPacket(bob, phone, 300, "已领")
        // The account's other session takes the 300 fen packet, so the app's later try is on a
        // packet already received.
        ok(elsewhere.call("POST", "qchat/redpacket/receive/$taken", null, "user=$phone"))
        // All three type-6 messages must be stored before the chat opens.
        AppFlow.waitFor("the red packets") {
            sessionManager.getSession(bob.phone)?.let { s -> messageManager.getMessages(s, null).count { it.type == 6 } } == 3
        }

        ChatActivity.launch(main, bob.phone, 0)
        val chat = AppFlow.next(main, ChatActivity::class.java)
        val list = chat.findViewById<RecyclerView>(R.id.list)
        // Holds the packet dialog shown last, so the next tap can close it first.
        var packet: RedPacketFragment? = null
        // Each tap first dismisses the previous packet and waits until it is removed, because
        // shown would otherwise return it again. It then clicks the newest bubble with the given
        // text and returns the new packet's view.
        val tap = { text: String ->
            packet?.let { p -> p.dismiss(); AppFlow.waitFor("the packet closed") { !p.isAdded } }
            AppFlow.waitFor("the red packet $text") { chatRow(list, text) != null }
            chatRow(list, text)!!.performClick()
            shown<RedPacketFragment>(chat.supportFragmentManager).also { packet = it }.requireView()
        }
        // Expired: the bubble says so, and the packet opens on its detail, with nothing to take.
        var view = tap("红包已过期")
        // On an expired packet, the opening layout is hidden and the detail is shown.
        AppFlow.waitFor("the detail") { view.findViewById<View>(R.id.layout_red_packet).visibility == View.GONE }
        // Finished: taking it shows that it is all gone.
        view = tap("抢光")
        view.findViewById<View>(R.id.open).performClick()
        AppFlow.waitFor("the all-taken tip") { view.findViewById<View>(R.id.clear_tip).visibility == View.VISIBLE }
        // Already received: the server refuses a second share.
        view = tap("已领")
        view.findViewById<View>(R.id.open).performClick()
        toastShown("这个红包您已经领取过了")
        // Only the 300 fen taken by the other session are in the wallet. The app's try added
        // nothing.
        assertEquals(300, server.wallet(phone).get("amount").asInt)
    }

    @Test
    fun rules_orderPollingGivesUp() {
        // WeChat, as the test plays it, takes the request and answers paid; the server never learns of it: the order
        // stays unpaid, and the app polls it five more times, 500 ms apart, then gives up.
        val phone = "15911000003"
        val recharge = rechargeScreen(AppFlow.registerNewAccount(phone, "Mia"))
        recharge.findViewById<EditText>(R.id.edit_balance_rechrage).setText("3")
        recharge.findViewById<View>(R.id.btn).performClick()
        val counter = shown<ChargeCheckoutCounter>(recharge.supportFragmentManager)
        chooseWeChat(counter)
        // Toasts are reset so the failure and success checks below see only this attempt.
        ShadowToast.reset()
        // The flag is static and shared by every test in the JVM. The finally clears it even if
        // the wait fails, so later tests reach the real pay code.
        InstalledWeChat.once = true
        try {
            counter.requireView().findViewById<View>(R.id.btn_confirm).performClick()
            // The shadow clears once when it answers, which shows the request reached it.
            AppFlow.waitFor("the request to WeChat") { !InstalledWeChat.once }
        } finally {
            InstalledWeChat.once = false
        }
        val start = System.currentTimeMillis()
        // Reports success to the app's pay subject, which starts the order polling. The start time
        // is taken just before this.
        PaySubject.getInstance().notifyDataSetChanged(PaySubject.SHARE_CODE_OK, null) // as WXPayEntryActivity passes it on
        AppFlow.waitFor("the failure") { ShadowToast.showedToast("支付失败") }
        // Five polls 500 ms apart take at least 5 * 500 = 2500 ms before the failure toast
        // appears.
        assertTrue("five more polls 500 ms apart", System.currentTimeMillis() - start >= 2500)
        assertTrue(!ShadowToast.showedToast("充值成功") && !recharge.isFinishing)
        assertEquals(0, server.wallet(phone).get("amount").asInt)
    }

    /** WeChat on this device as a test plays it: [once] there, it takes a payment request (the server hears nothing). */
    @Implements(WeiXinHolder::class)
    class InstalledWeChat {
        /**
         * The shadowed WeiXinHolder, needed to call its real pay method.
         */
        @RealObject lateinit var real: WeiXinHolder

        /**
         * When once is set, the request is answered with completion(null) and once is cleared, so
         * only one request is intercepted. Otherwise the real pay runs, with the seven strings and
         * the callback passed as typed class parameters so that the matching method signature is
         * found.
         */
        @Implementation
        fun pay(appId: String, partnerId: String, prepayId: String, nonceStr: String, timeStamp: String, packageValue: String,
                sign: String, completion: (String?) -> Unit) {
            if (once) completion(null).also { once = false }
            else Shadow.directlyOn<Unit, WeiXinHolder>(real, WeiXinHolder::class.java, "pay",
                    *listOf(appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign).map { from(String::class.java, it) }
                            .toTypedArray(), from(Function1::class.java, completion))
        }

        companion object {
            /**
             * Volatile, so a write on one thread is seen by reads on another.
             */
            @Volatile var once = false
        }
    }

    // ---- server-side steps of a second client ----

    private fun ok(envelope: JsonObject): JsonObject {
        // Fails with the whole envelope as the message when status is not 200. Otherwise returns
        // the envelope so its data can be read.
        assertEquals(envelope.toString(), 200, envelope.get("status").asInt)
        return envelope
    }

    /** A package's body: the socket carries it as an object or as a JSON string. */
    private fun pkg(item: JsonObject): JsonObject =
            item.get("package").let { if (it.isJsonPrimitive) JsonParser().parse(it.asString).asJsonObject else it.asJsonObject }

    /** Orders goods of [type] and pays them as the app does; answers the order id. */
    private fun buy(peer: Peer, type: Int, count: Int, payMethod: Int, password: String, extra: JsonObject? = null): String {
        // Takes the first base product whose type matches. The test fails if none does.
        val goods = ok(peer.call("GET", "qchat/base-product", null)).getAsJsonArray("data")
                .map { it.asJsonObject }.first { it.get("type").asInt == type }
        // The order carries the product as mirror, along with its name and id. The buyer is the
        // receiver, and the password goes along for the server to check.
        val order = JsonObject().apply {
            addProperty("name", goods.get("name").asString)
            addProperty("orderType", type)
            addProperty("receiver", peer.phone)
            addProperty("payMethod", payMethod)
            add("mirror", goods)
            addProperty("count", count)
            addProperty("password", password)
            addProperty("productId", goods.get("_id").asString)
            // extra is added only when given; sendRedPacket uses it to carry the packet fields.
            extra?.let { add("extra", it) }
        }
        // The order id is the answer's data string. Paying is a second call, and both calls must
        // return 200.
        val id = ok(peer.call("POST", "qchat/wallet-orderinfo/${peer.phone}", order)).get("data").asString
        ok(peer.call("POST", "qchat/in-app-payment", null, "orderId=$id"))
        return id
    }

    /** A red packet of one share, [fen] from [peer]'s wallet to [to], and its type-6 message; answers its id. */
    private fun sendRedPacket(peer: Peer, to: String, fen: Int, title: String = "大吉大利", type: Int = 0,
                              sendTime: Long = System.currentTimeMillis()): String {
        // The packet has one share of [fen] fen from [peer] to [to]. Its type is 0 by default, and
        // 1 in the finished-packet case.
        val packet = JsonObject().apply {
            addProperty("title", title)
            addProperty("sender", peer.phone)
            addProperty("receiver", to)
            addProperty("type", type)
            addProperty("count", 1)
            addProperty("amount", fen)
        }
        // Bought as goods type 3 with the packet as extra, paid with 111111, so callers set that
        // pay password on [peer] first.
        val id = buy(peer, 3, fen, 999, "111111", packet)
        // The message has type 6, the sender's phone as session id, the title as content and the
        // order id in describe1, which the receiver uses to look the packet up.
        val message = JsonObject().apply {
            addProperty("id", UUID.randomUUID().toString())
            addProperty("version", "1")
            addProperty("sessionId", peer.phone)
            addProperty("sender", peer.phone)
            addProperty("anonymous", false)
            // sendTime can be set in the past, which is how the expired case is made.
            addProperty("sendTime", sendTime)
            addProperty("type", 6)
            addProperty("destroy", 0)
            addProperty("urgent", false)
            addProperty("sessionType", 0)
            addProperty("content", title)
            addProperty("describe1", id)
            addProperty("describe2", "1")
        }
        // The socket answer must carry code 200 for the message to count as sent.
        assertEquals(200, peer.send(0, message, message.get("id").asString, 0, 1, listOf(to)).get("code").asInt)
        return id
    }
}
