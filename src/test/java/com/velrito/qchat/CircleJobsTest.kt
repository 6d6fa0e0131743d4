/*
 * Robolectric tests for circles, from the Circle tab through creating, inviting, accepting,
 * renaming, avatars, managers, removal, quitting and chat settings, to refresh notices and the
 * rules behind them. A circle of the account's own is made through circleManager by newCircle, and
 * a peer joins it through inviteAndJoin. A peer's circle is made by a REST call in
 * Peer.createCircle and joined through the invite history by joinByInvite. Server state is read
 * back by serverCircle with a separate peer's GET. The peer's notices are matched by refreshed on
 * intent 4 packages by type, and Peer.refresh sends such notices to the app.
 */
package com.velrito.qchat

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.account.dialog.TitleDialog
import com.velrito.qchat.chat.ChatHistoryActivity
import com.velrito.qchat.circle.CircleCreateActivity
import com.velrito.qchat.circle.CircleDetailsActivity
import com.velrito.qchat.circle.CircleFragment
import com.velrito.qchat.circle.CircleManagerActivity
import com.velrito.qchat.circle.CircleManagerEditActivity
import com.velrito.qchat.circle.CircleMemberAdapter
import com.velrito.qchat.circle.CircleMemberEditActivity
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleNameEditActivity
import com.velrito.qchat.circle.CircleProfileActivity
import com.velrito.qchat.circle.CircleSettingActivity
import com.velrito.qchat.friend.InviteHistoryActivity
import com.velrito.qchat.friend.InviteSendingActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.pushBlocker
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.account.unreadCenter
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.stubserver.Peer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.UUID

/** Circles (jobs D1-D11): the Circle tab, creating, inviting, settings, managers, members, refresh notices. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CircleJobsTest : JobsTestBase() {

    @Test
    fun d1_createsACircleWithAnAlbumAvatar() {
        // Red first, so the first album photo in the avatar strip is the red one.
        album(photo("d1a.png", Color.RED), photo("d1b.png", Color.BLUE))
        val main = AppFlow.registerNewAccount("15910000001", "Alice")
        val tab = circleTab(main)
        tab.view!!.findViewById<View>(R.id.btn_right).performClick()
        val create = AppFlow.next(main, CircleCreateActivity::class.java)
        create.findViewById<View>(R.id.avatar).performClick()
        // pickAvatar returns the crop mask's width and height, which the uploaded avatar must
        // match.
        val mask = pickAvatar(create)
        create.findViewById<EditText>(R.id.field).setText("读书会")
        create.findViewById<View>(R.id.finish).performClick()
        // Finishing shows a NormalDialog. Its cancel button leads on to the circle's details
        // screen.
        val created = fragment(create, NormalDialog::class.java)
        Screens.shot(create, "d1-circle-created")
        created.view!!.findViewById<View>(R.id.cancel).performClick()
        val details = started("the circle's details") { it.component?.className == CircleDetailsActivity::class.java.name }
        val circle = circleManager.getCircle(details.getStringExtra("circleId"))!!
        assertEquals("读书会", serverCircle(circle.id).get("name").asString)
        val avatar = avatar(serverCircle(circle.id))
        assertEquals(mask, listOf(avatar.width, avatar.height))
        // The red album photo fills the mask.
        val centre = avatar.getPixel(avatar.width / 2, avatar.height / 2)
        // The centre pixel must be strongly red (above 200) and nearly free of blue (below 60), so
        // the red photo was cropped in.
        assertTrue(Color.red(centre) > 200 && Color.blue(centre) < 60)
        AppFlow.waitFor("the circle on the tab") { circleRow(tab, "读书会") != null }
    }

    @Test
    fun d2_invitesAFriendIntoACircle() {
        val main = AppFlow.registerNewAccount("13812080002", "Alice")
        val bob = befriend(peer("13812081002", "Bob"))
        val circle = newCircle("徒步")
        val setting = setting(main, circle)
        // The "+" tile of the setting screen's member grid opens the member picker.
        memberButton(setting, "+").performClick()
        val edit = AppFlow.next(setting, CircleMemberEditActivity::class.java)
        val list = edit.findViewById<RecyclerView>(R.id.list)
        // Bob is the only friend, so exactly one candidate is listed.
        AppFlow.waitFor("Bob as a candidate") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        edit.findViewById<View>(R.id.confirm).performClick()
        val sending = AppFlow.next(edit, InviteSendingActivity::class.java)
        sending.findViewById<View>(R.id.invite).performClick()
        fragment(sending, TitleDialog::class.java)
        Screens.shot(sending, "d2-invite-sent")

        // The invite reaches the peer as an intent 1 package with kind 1 and the circle as its
        // target.
        val invite = pkg(bob, 1)
        assertEquals(1, invite.get("kind").asInt)
        assertEquals(circle.id, invite.get("targetId").asString)
        // Bob accepts; the inviter hears of it (intent 2) and reloads the circle.
        bob.answerInvite(invite, true)
        AppFlow.waitFor("Bob in the circle") { circleManager.getCircle(circle.id)!!.members.contains(bob.phone) }
    }

    @Test
    fun d3_acceptsACircleInviteFromTheHistory() {
        val me = "13812080003"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13812081003", "Bob")
        // The peer owns this circle, so joining it has to go through the invite history.
        val circleId = bob.createCircle("摄影")
        joinByInvite(main, bob, circleId)
        // Accepting sends the peer an intent 2 package that names the circle.
        assertEquals(circleId, pkg(bob, 2).get("targetId").asString)
        assertTrue(serverCircle(circleId).getAsJsonArray("members").any { it.asString == me })
        // joinByInvite waited for this count to be 1, so accepting must bring it back to 0.
        assertEquals(0, unreadCenter.getInvite(1))
    }

    @Test
    fun d4_listsCirclesWithTheirNewestMoment() {
        val me = "13812080004"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13812081004", "Bob")
        val circleId = bob.createCircle("美食")
        joinByInvite(main, bob, circleId)
        // The moment is posted after the join but before the tab opens, so opening the tab has to
        // load it.
        bob.postMoment(circleId, "今天吃了一碗很好吃的牛肉面")
        // Opening the tab fetches each circle's newest moment and counts.
        val tab = circleTab(main)
        AppFlow.waitFor("the moment on the row") { circleRow(tab, "美食")?.let { text(it, R.id.content) } == "今天吃了一碗很好吃的牛肉面" }
        assertEquals(1, circleManager.getCircle(circleId)!!.allMomentCount)
        Screens.shot(main, "d4-circle-tab")
    }

    @Test
    fun d5_renamesACircle() {
        val main = AppFlow.registerNewAccount("13812080005", "Alice")
        val circle = newCircle("旧名字")
        val setting = setting(main, circle)
        setting.findViewById<View>(R.id.circle_name).performClick()
        val edit = AppFlow.next(setting, CircleNameEditActivity::class.java)
        edit.findViewById<EditText>(R.id.edit_circle_name).setText("新名字")
        edit.findViewById<View>(R.id.complete).performClick()
        // The setting row updates once the rename succeeds, and the server must hold the same
        // name.
        AppFlow.waitFor("the new name") { text(setting.findViewById(R.id.circle_name), R.id.name) == "新名字" }
        assertEquals("新名字", serverCircle(circle.id).get("name").asString)
        Screens.shot(setting, "d5-circle-setting")
    }

    @Test
    fun d5_changesACircleAvatar() {
        album(photo("d5a.png", Color.GREEN), photo("d5b.png", Color.BLUE))
        val main = AppFlow.registerNewAccount("15910000005", "Alice")
        val bob = befriend(peer("15910100005", "Bob"))
        val circle = newCircle("换头像")
        inviteAndJoin(circle, bob)
        // The old avatar url and the count of the peer's packages so far, so that only later
        // packages are searched for the refresh.
        val before = serverCircle(circle.id).get("avatar").asString
        val seen = bob.received().size
        val setting = setting(main, circle)
        setting.findViewById<View>(R.id.circle_avatar).performClick()
        val mask = pickAvatar(setting)
        // Waits for the local circle to get a new avatar url before the uploaded image is compared
        // with the mask.
        AppFlow.waitFor("the new avatar") { circleManager.getCircle(circle.id)!!.avatar != before }
        assertEquals(mask, avatar(serverCircle(circle.id)).let { listOf(it.width, it.height) })
        // Bob is told to refresh the circle (intent 4, type 1).
        AppFlow.waitFor("the refresh at Bob") {
            bob.received().drop(seen).any { it.get("intent").asInt == 4 && it.getAsJsonObject("package").get("type").asInt == 1 }
        }
    }

    @Test
    fun d6_addsAndRemovesAManager() {
        val main = AppFlow.registerNewAccount("13812080006", "Alice")
        val bob = befriend(peer("13812081006", "Bob"))
        val circle = newCircle("篮球")
        inviteAndJoin(circle, bob)
        val setting = setting(main, circle)
        setting.findViewById<View>(R.id.circle_manager).performClick()
        val managers = AppFlow.next(setting, CircleManagerActivity::class.java)

        // The "+" tile on the managers screen opens the picker, and Bob is the one candidate.
        pickMembers(managers, "+", CircleManagerEditActivity::class.java)
        AppFlow.waitFor("the added toast") { ShadowToast.getTextOfLatestToast() == "添加管理员成功" }
        assertEquals(listOf(bob.phone), serverCircle(circle.id).getAsJsonArray("managers").map { it.asString })
        // A type 10 notice must reach the peer once the manager is added.
        refreshed(bob, 10)
        Screens.shot(managers, "d6-circle-managers")

        // The "-" tile removes the same single candidate.
        pickMembers(managers, "-", CircleManagerEditActivity::class.java)
        AppFlow.waitFor("the removed toast") { ShadowToast.getTextOfLatestToast() == "删除管理员成功" }
        assertEquals(0, serverCircle(circle.id).getAsJsonArray("managers").size())
        // Removal sends type 9. refreshed searches every package received, so the type 10 from the
        // add cannot match here.
        refreshed(bob, 9)
    }

    @Test
    fun d7_removesAMember() {
        val main = AppFlow.registerNewAccount("13812080007", "Alice")
        val bob = befriend(peer("13812081007", "Bob"))
        val circle = newCircle("跑步")
        inviteAndJoin(circle, bob)
        val setting = setting(main, circle)
        // The "-" tile of the member grid, with Bob as the only removable member.
        pickMembers(setting, "-", CircleMemberEditActivity::class.java)
        AppFlow.waitFor("Bob removed") { !circleManager.getCircle(circle.id)!!.members.contains(bob.phone) }
        assertFalse(serverCircle(circle.id).getAsJsonArray("members").any { it.asString == bob.phone })
        // The removed peer is told with an update notice (type 1).
        refreshed(bob, 1)
    }

    @Test
    fun d8_quitsACircle() {
        val me = "13812080008"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13812081008", "Bob")
        val circleId = bob.createCircle("钓鱼")
        joinByInvite(main, bob, circleId)
        val setting = setting(main, circleManager.getCircle(circleId)!!)
        setting.findViewById<View>(R.id.quit).performClick()
        // Quitting is confirmed in a NormalDialog. The app then returns to the main screen and
        // drops the circle locally and on the server.
        fragment(setting, NormalDialog::class.java).view!!.findViewById<View>(R.id.confirm).performClick()
        assertEquals(MainActivity::class.java.name, started("the main screen") { it.component?.className == MainActivity::class.java.name }.component!!.className)
        assertNull(circleManager.getCircle(circleId))
        assertFalse(serverCircle(circleId).getAsJsonArray("members").any { it.asString == me })
        refreshed(bob, 1)
    }

    @Test
    fun d9_circleChatSettings() {
        val me = "13812080009"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = befriend(peer("13812081009", "Bob"))
        val circle = newCircle("桌游")
        inviteAndJoin(circle, bob)
        // A circle session uses session type 1. The message gives the clear-history step below
        // something to delete.
        messageManager.send("周末来玩", sessionManager.createSession(circle.id, 1))
        AppFlow.waitFor("the circle message") { messageManager.getMessages(sessionManager.getSession(circle.id)!!, null).isNotEmpty() }
        val setting = setting(main, circle)

        setting.findViewById<CompoundButton>(R.id.top_switch).performClick()
        // Pinning must put the circle at a top index above zero.
        assertTrue(sessionManager.sorter.topIndex(circle.id) > 0)
        setting.findViewById<CompoundButton>(R.id.disturb_switch).performClick()
        // Muting is applied asynchronously, hence the wait before the switch state is checked.
        AppFlow.waitFor("the circle muted") { pushBlocker.isBlocked(circle.id) }
        assertTrue(setting.findViewById<CompoundButton>(R.id.disturb_switch).isChecked)

        setting.findViewById<View>(R.id.history).performClick()
        // The history screen gets the circle's id as its session_id extra.
        assertEquals(circle.id, started("the history") { it.component?.className == ChatHistoryActivity::class.java.name }.getStringExtra("session_id"))
        setting.findViewById<View>(R.id.media).performClick()
        // Matched by class-name suffix only.
        started("the media history") { it.component?.className?.endsWith("ChatHistoryForImageAndVideoActivity") == true }

        setting.findViewById<View>(R.id.clear).performClick()
        // Clearing asks for confirmation in an AlertDialog. The positive button goes ahead.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        AppFlow.waitFor("the history cleared") { ShadowToast.getTextOfLatestToast() == "聊天数据已清除" }
        assertTrue(messageManager.getMessages(sessionManager.getSession(circle.id)!!, null).isEmpty())
        Screens.shot(setting, "d9-circle-chat-settings")
    }

    @Test
    fun d11_appliesRefreshNoticesFromOthers() {
        val me = "13812080011"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13812081011", "Bob")
        val circleId = bob.createCircle("登山")
        // The invite-history screen stays in front, so the manager notice dialog later appears on
        // it.
        val front = joinByInvite(main, bob, circleId)
        // Bob renames the circle and makes Alice a manager, telling the members as the app does.
        bob.call("PUT", "qchat/circle/$circleId", null, "name=登山队")
        bob.refresh(circleId, 1, me)
        AppFlow.waitFor("the new name") { circleManager.getCircle(circleId)!!.name == "登山队" }
        bob.call("PUT", "qchat/circle/$circleId", JsonObject().apply { add("managers", JsonArray().apply { add(me) }) })
        bob.refresh(circleId, 1, me)
        AppFlow.waitFor("Alice a manager") { circleManager.getCircle(circleId)!!.managers.contains(me) }
        Screens.idle(1)
        // The grant notice (type 10) shows a TitleDialog naming the peer and the circle's new
        // name.
        bob.refresh(circleId, 10, me)
        val notice = fragment(front, TitleDialog::class.java)
        assertEquals("Bob邀请您成为\"登山队\"圈子管理员哦", notice.content)
        Screens.shot(front, "d11-manager-notice")
        // Bob deletes the circle (type 2): it leaves Alice's circles.
        bob.refresh(circleId, 2, me)
        AppFlow.waitFor("the circle dropped") { circleManager.getCircle(circleId) == null }
    }

    // ---- rules the jobs rest on ----

    @Test
    fun rules_onlyTheCreatorAndManagersManage() {
        val me = "13812080021"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("13812081021", "Bob")
        val circleId = bob.createCircle("象棋")
        joinByInvite(main, bob, circleId)
        val setting = setting(main, circleManager.getCircle(circleId)!!)
        // For a plain member the manager row is hidden and the member grid has no "+".
        assertEquals(View.GONE, setting.findViewById<View>(R.id.circle_manager).visibility)
        assertFalse((setting.findViewById<RecyclerView>(R.id.list).adapter as CircleMemberAdapter).items.contains("+"))
        // Made a manager, Alice may manage members, but only the creator renames.
        bob.call("PUT", "qchat/circle/$circleId", JsonObject().apply { add("managers", JsonArray().apply { add(me) }) })
        bob.refresh(circleId, 1, me)
        AppFlow.waitFor("the manager row") { setting.findViewById<View>(R.id.circle_manager).visibility == View.VISIBLE }
        // Only waits for the "+" tile to appear. It is not tapped.
        memberButton(setting, "+")
        // Drains the queue of started activities, so the check below sees only what the rename tap
        // starts.
        while (shadowOf(setting).nextStartedActivity != null) continue
        setting.findViewById<View>(R.id.circle_name).performClick()
        Screens.idle(1)
        // Nothing starts, so a manager who is not the creator cannot open the rename screen.
        assertNull(shadowOf(setting).nextStartedActivity)
    }

    @Test
    fun rules_removalTakesManagerRights() {
        val me = "13812080022"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = befriend(peer("13812081022", "Bob"))
        val circle = newCircle("围棋")
        inviteAndJoin(circle, bob)
        var done = false
        // Makes Bob a manager directly through circleManager. The callback reports success.
        circleManager.addManagers(listOf(bob.phone), circle) { ok, _ -> done = ok }
        AppFlow.waitFor("Bob a manager") { done }
        val setting = setting(main, circle)
        pickMembers(setting, "-", CircleMemberEditActivity::class.java)
        AppFlow.waitFor("Bob removed") { !circle.members.contains(bob.phone) }
        // Removing a member also takes away their manager rights, both locally and in the server's
        // managers list.
        assertFalse(circle.managers.contains(bob.phone))
        assertEquals(0, serverCircle(circle.id).getAsJsonArray("managers").size())
    }

    @Test
    fun rules_anUpdateNoticeDropsACircleIWasRemovedFrom() {
        val me = "15910000021"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("15910100021", "Bob")
        val circleId = bob.createCircle("书法")
        joinByInvite(main, bob, circleId)
        // Still a member, Alice keeps the circle an update notice (type 1) names.
        bob.call("PUT", "qchat/circle/$circleId", null, "name=书法社")
        bob.refresh(circleId, 1, me)
        val tab = circleTab(main)
        AppFlow.waitFor("the renamed circle on the tab") { circleRow(tab, "书法社") != null }
        // Bob removes Alice and tells her (type 1), as deleteMembers does: the circle goes.
        bob.call("PUT", "qchat/circle/quit/$circleId", JsonObject().apply { add("users", JsonArray().apply { add(me) }) })
        bob.refresh(circleId, 1, me)
        AppFlow.waitFor("the circle dropped") { circleManager.getCircle(circleId) == null }
        AppFlow.waitFor("the row gone") { circleRow(tab, "书法社") == null }
    }

    @Test
    fun rules_aManagerGrantRightAfterTheUpdateIsShown() {
        val me = "15910000022"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("15910100022", "Bob")
        val circleId = bob.createCircle("茶艺")
        val front = joinByInvite(main, bob, circleId)
        // addManagers sends both notices at once: the update (type 1) to all, the grant (type 10) to the new manager.
        bob.call("PUT", "qchat/circle/$circleId", JsonObject().apply { add("managers", JsonArray().apply { add(me) }) })
        bob.refresh(circleId, 1, me)
        // The grant arrives straight after the update, before the update has been applied.
        bob.refresh(circleId, 10, me)
        assertEquals("Bob邀请您成为\"茶艺\"圈子管理员哦", fragment(front, TitleDialog::class.java).content)
        // The dialog is already shown; the manager list catches up through the update.
        AppFlow.waitFor("Alice a manager") { circleManager.getCircle(circleId)!!.managers.contains(me) }
    }

    @Test
    fun rules_aCircleNameHasAtMost20Characters() {
        AppFlow.registerNewAccount("13812080023", "Alice")
        val circle = newCircle("名字")
        var refused: String? = null
        // The check runs right after the call with no wait, so a 21-character name must be refused
        // synchronously through the callback.
        circleManager.updateCircle("一".repeat(21), null, circle.id) { ok, message -> if (!ok) refused = message }
        assertEquals("圈子名称不能超过20个字符", refused)
        // createCircle applies the same limit. The "!" keeps this result apart from the value set
        // by the first refusal.
        circleManager.createCircle(MediaFactory.createForImage(photo("c.png", Color.CYAN).path), "一".repeat(21)) { ok, _, message -> if (!ok) refused = message + "!" }
        assertEquals("圈子名称不能超过20个字符!", refused)
        var renamed = false
        // Exactly 20 characters passes, and the rename then completes asynchronously.
        circleManager.updateCircle("一".repeat(20), null, circle.id) { ok, _ -> renamed = ok }
        AppFlow.waitFor("the 20-character name") { renamed }
        assertEquals("一".repeat(20), serverCircle(circle.id).get("name").asString)
    }

    // ---- setup ----

    /** A circle of mine, made as CircleCreateActivity makes it. */
    private fun newCircle(name: String): CircleModel {
        // Set by the create callback. The wait below needs a non-empty id before the circle is
        // used.
        var made: CircleModel? = null
        circleManager.createCircle(MediaFactory.createForImage(photo("$name.png", Color.CYAN).path), name) { _, circle, _ -> made = circle }
        AppFlow.waitFor("the circle $name") { made?.id?.isNotEmpty() == true }
        return made!!
    }

    /** I invite [peer] into [circle] as InviteSendingActivity does; the peer accepts. */
    private fun inviteAndJoin(circle: CircleModel, peer: Peer) {
        // The invite's result is ignored. The peer reads the intent 1 invite package and accepts
        // it.
        circleManager.inviteJoin(circle, listOf(peer.phone), "来吧") { _, _ -> }
        peer.answerInvite(pkg(peer, 1), true)
        AppFlow.waitFor("${peer.phone} in the circle") { circleManager.getCircle(circle.id)!!.members.contains(peer.phone) }
    }

    /** [peer] invites me into its circle; I accept on the circle tab of the invite history. */
    private fun joinByInvite(main: MainActivity, peer: Peer, circleId: String): InviteHistoryActivity {
        // The peer invites the phone of the signed-in account, so registration must come first.
        peer.inviteToCircle(circleId, accountPhone(), "来吧")
        AppFlow.waitFor("the circle invite counted") { unreadCenter.getInvite(1) == 1 }
        main.startActivity(Intent(main, InviteHistoryActivity::class.java))
        val history = AppFlow.next(main, InviteHistoryActivity::class.java)
        history.findViewById<View>(R.id.circle_invite).performClick()
        // The row's status button shows its first label until the invite is answered. That label
        // shows the invite has arrived.
        AppFlow.waitFor("the received invite") { status(history, "来吧")?.text == "同 意" }
        Screens.shot(history, "d3-circle-invites")
        status(history, "来吧")!!.performClick()
        // The label changes once the acceptance is handled, and then the circle appears in
        // circleManager.
        AppFlow.waitFor("the invite accepted") { status(history, "来吧")?.text == "已接受" }
        AppFlow.waitFor("the circle joined") { circleManager.getCircle(circleId) != null }
        return history
    }

    /** The status button of the invite-history row that shows [content]. */
    private fun status(history: Activity, content: String): TextView? {
        // A row is a direct child of a RecyclerView whose subtree holds a content TextView with
        // exactly this text.
        val row = find(history.window.decorView) { v -> v.parent is RecyclerView && find(v) { it is TextView && it.id == R.id.content && it.text == content } != null }
        return row?.findViewById(R.id.status)
    }

    /**
     * Non-null only after an account has been registered.
     */
    private fun accountPhone() = accountManager.currentAccount!!.phone

    private fun circleTab(main: MainActivity): CircleFragment {
        main.findViewById<View>(R.id.tab_circle).performClick()
        Screens.idle(1)
        // The tab's fragment is looked up by the tag "CircleFragment" after one idle.
        return main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment
    }

    private fun circleRow(tab: CircleFragment, name: String): View? {
        val list = tab.view!!.findViewById<RecyclerView>(R.id.list)
        // Only laid-out children are searched, so callers wait until the named row is drawn.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.name) == name }
    }

    /** Circle tab -> the circle's avatar -> CircleDetailsActivity -> title right -> CircleSettingActivity. */
    private fun setting(main: MainActivity, circle: CircleModel): CircleSettingActivity {
        val tab = circleTab(main)
        AppFlow.waitFor("${circle.name} on the Circle tab") { circleRow(tab, circle.name) != null }
        circleRow(tab, circle.name)!!.findViewById<View>(R.id.avatar).performClick()
        val details = AppFlow.next(main, CircleDetailsActivity::class.java)
        details.findViewById<View>(R.id.title_bar).findViewById<View>(R.id.btn_right).performClick()
        return AppFlow.next(details, CircleSettingActivity::class.java)
    }

    /** CircleProfileActivity, started by [from]: the strip's first album photo, then finish; gives the mask's size. */
    private fun pickAvatar(from: Activity): List<Int> {
        val profile = AppFlow.next(from, CircleProfileActivity::class.java)
        val strip = profile.findViewById<RecyclerView>(R.id.list)
        // Three children once the album is in. Child 1 is the first album photo, per pickAvatar's
        // doc comment.
        AppFlow.waitFor("the album in the strip") { strip.childCount == 3 }
        strip.getChildAt(1).performClick()
        // The screen draws the photo as a device does; the first draw loads its base layer.
        val image = profile.findViewById<SubsamplingScaleImageView>(R.id.image_view)
        // Each try draws the view into an offscreen bitmap of its size, repeating until isReady.
        AppFlow.waitFor("the photo shown") { image.draw(Canvas(Bitmap.createBitmap(image.width, image.height, Bitmap.Config.ARGB_8888))); image.isReady }
        profile.findViewById<View>(R.id.finish).performClick()
        // Finish must close the profile screen. The mask's size is read from its views afterwards.
        assertTrue(profile.isFinishing)
        val mask = profile.findViewById<View>(R.id.mask)
        return listOf(mask.width, mask.height)
    }

    /** A circle's avatar as uploaded to the server. */
    private fun avatar(circle: JsonObject): Bitmap {
        val bytes = server.file(circle.get("avatar").asString)!!
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** The "+" or "-" button of a member grid. */
    private fun memberButton(screen: Activity, sign: String): View {
        val list = screen.findViewById<RecyclerView>(R.id.list)
        val adapter = list.adapter as com.velrito.qchat.circle.CircleMemberAdapter
        // Waits until every item is laid out, so the child index equals the sign's adapter
        // position.
        AppFlow.waitFor("the $sign button") { adapter.items.contains(sign) && list.childCount == adapter.itemCount }
        return list.getChildAt(adapter.items.indexOf(sign)).findViewById(R.id.button)
    }

    /** Taps a grid's [sign] button, picks the single candidate and confirms. */
    private fun <T : Activity> pickMembers(screen: Activity, sign: String, cls: Class<T>) {
        memberButton(screen, sign).performClick()
        val edit = AppFlow.next(screen, cls)
        val list = edit.findViewById<RecyclerView>(R.id.list)
        // Each picker used here offers exactly one candidate, which is tapped and confirmed.
        AppFlow.waitFor("one candidate") { list.childCount == 1 }
        list.getChildAt(0).performClick()
        edit.findViewById<View>(R.id.confirm).performClick()
    }

    /** Waits for a RefreshCenter notice (intent 4) of [type] at the peer. */
    private fun refreshed(peer: Peer, type: Int) = AppFlow.waitFor("refresh $type at ${peer.phone}") {
        // Searches everything the peer has received, not only the packages that arrived since the
        // last check.
        peer.received().any { it.get("intent").asInt == 4 && it.getAsJsonObject("package").get("type").asInt == type }
    }

    private fun serverCircle(id: String): JsonObject {
        // Read through a separate peer, so the result does not depend on the app's own cache. The
        // first element of data is the circle.
        return server.peer("13812089999").call("GET", "qchat/circle/$id", null).getAsJsonArray("data")[0].asJsonObject
    }

    // ---- a peer's own circle calls, as the app makes them ----

    private fun Peer.createCircle(name: String): String =
            call("POST", "qchat/circle/$phone", null, "name=$name", "avatar=").getAsJsonObject("data").get("_id").asString

    private fun Peer.postMoment(circleId: String, text: String) {
        call("POST", "qchat/circle-moments/timeline", JsonObject().apply {
            // A moment posted under the circle, with the peer as sender and the text inside data.
            addProperty("circleId", circleId); addProperty("sender", phone)
            add("data", JsonObject().apply { addProperty("text", text) })
        })
    }

    /** A RefreshModel notice (intent 4) as RefreshCenter.sendRefresh sends it. */
    private fun Peer.refresh(id: String, type: Int, to: String) {
        // Sent with intent 4, a fresh random id, and the account given in "to" as the only
        // recipient.
        send(4, JsonObject().apply { addProperty("id", id); addProperty("type", type) }, UUID.randomUUID().toString(), 0, 0, listOf(to))
    }
}
