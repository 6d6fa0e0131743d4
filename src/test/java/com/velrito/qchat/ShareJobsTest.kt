/*
 * Drives the share dialogs opened from the Me tab, from a post's options and from a circle moment,
 * then checks what left the app. The checks cover the intent started for a platform, the link's
 * token as resolved on the stub server, and the results each platform hands back through
 * ShareSubject. Platform apps are simulated by installing their package names in the shadow
 * package manager. Their answers reach the app by building its entry activities from intents the
 * app itself started. Each result callback lands in results, which the tests compare as a whole
 * list, so an extra or missing callback fails them.
 */
package com.velrito.qchat

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.velrito.qchat.account.AccountFragment2
import com.velrito.qchat.account.activity.AccountDetailsActivity
import com.velrito.qchat.account.dialog.ShareAccountDialog
import com.velrito.qchat.account.dialog.ShareAppDialog
import com.velrito.qchat.chat.ChatForwardActivity
import com.velrito.qchat.circle.CircleDetailsActivity
import com.velrito.qchat.circle.CircleFragment
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.common.widget.TextItemView
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.manager.share.ShareManager
import com.velrito.qchat.ui.dialog.ShareCircleMomentDialog
import com.velrito.qchat.ui.dialog.ShareVoiceImgDialog
import com.velrito.qchat.voiceimg.VoiceimgFragment
import com.velrito.qchat.wbapi.WBEntryActivity
import com.velrito.qchat.wxapi.WXEntryActivity
import com.velrito.thirdparty.share.IShareObserver
import com.velrito.thirdparty.share.ShareSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.FileOutputStream

/** Share (jobs K1-K3): the app's invitation, a post, a moment or a card as a link, and the platforms' results. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ShareJobsTest : JobsTestBase() {

    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test; k3 and the missing-app rule also clear it between steps.
     */
    private val results = ArrayList<Pair<Int, String?>>()

    @Before
    fun observeResults() {
        // ShareSubject is process-wide: drop the dialogs an earlier test left registered, then listen.
        ShareSubject::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // Each callback is appended in arrival order with its code and its text, which may be
        // null.
        ShareSubject.getInstance().registerDataSetObserver(object : IShareObserver {
            override fun shareCallback(code: Int, codeStr: String?) {
                results.add(code to codeStr)
            }
        })
    }

    @Test
    fun k1_sharesTheAppInvitation() {
        // QQ's package is installed first so the intent started for it resolves.
        installed(QQ)
        val main = AppFlow.registerNewAccount("15903000001", "Amy")
        val dialog = shareApp(main)
        shot(dialog, "k1-share-app")
        tap(dialog, "QQ")
        val sent = started("the invitation to QQ") { it.`package` == QQ }
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(ShareManager.SHARE_APP_TITLE, sent.getStringExtra(Intent.EXTRA_TEXT))
        // QQ took it: the result closes the dialog.
        assertEquals(listOf(ShareSubject.SHARE_CODE_OK to null), results)
        closed(dialog)
    }

    @Test
    fun k2_sharesACardIntoAChat() {
        val me = "15903000002"
        val main = AppFlow.registerNewAccount(me, "Amy")
        val bob = befriend(peer("15903100002", "Bob"))
        meTab(main).view!!.findViewById<View>(R.id.profile_block).performClick()
        val details = AppFlow.next(main, AccountDetailsActivity::class.java)
        details.findViewById<View>(R.id.move).performClick()
        // The card dialog's in-app friend row leads to the forward screen, which lists the chats
        // to pick from.
        tap(fragment(details, ShareAccountDialog::class.java), "Q聊好友")
        val forward = AppFlow.next(details, ChatForwardActivity::class.java)
        val list = forward.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("Bob to pick") { row(list, "Bob") != null }
        Screens.shot(forward, "k2-chat-forward")
        row(list, "Bob")!!.performClick()
        // Picking a row asks for confirmation, and only the positive button sends the card.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The content of pkg(bob, 0) is the card link. linked checks that its suffix carries this
        // account's phone and that its server type is 2, and the token's target is this account.
        val link = pkg(bob, 0).get("content").asString
        assertEquals(me, linked(link, "?phone=$me", 2).get("targetId").asString)
        AppFlow.waitFor("the forward screen closed") { forward.isFinishing }
    }

    @Test
    fun k3_reportsThePlatformsResults() {
        installed(WEIBO)
        val main = AppFlow.registerNewAccount("15903000003", "Amy")
        val dialog = shareApp(main)
        tap(dialog, "微博")
        // The Weibo share goes through the app's own entry activity, built from the intent the app
        // started. The text intent to Weibo's package is a separate start.
        val weibo = entry(WBEntryActivity::class.java)
        assertEquals(ShareManager.SHARE_APP_TITLE, started("the text to Weibo") { it.`package` == WEIBO }.getStringExtra(Intent.EXTRA_TEXT))
        // The user posts on Weibo and comes back; the SDK hands the result to WBEntryActivity.
        weibo.pause().stop().restart().start().resume()
        weibo.newIntent(started("Weibo's result") { it.component?.className == WBEntryActivity::class.java.name })
        // A Weibo success reports OK with a text, while QQ reports OK with null; the entry
        // activity finishes itself after reporting.
        assertEquals(listOf(ShareSubject.SHARE_CODE_OK to "分享成功"), results)
        assertTrue(weibo.get().isFinishing)
        closed(dialog)

        // WeChat answers a share: the user cancelled it there.
        results.clear()
        // No WeChat share was started here. The answer is built directly and delivered through
        // WXEntryActivity, whose setup alone must report the cancel and finish.
        val answer = SendMessageToWX.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL }
        val wechat = Robolectric.buildActivity(WXEntryActivity::class.java, fromWeChat(answer)).setup()
        assertEquals(listOf(ShareSubject.SHARE_CODE_USER_CANCEL to null), results)
        assertTrue(wechat.get().isFinishing)
    }

    // ---- rules ----

    @Test
    fun rules_theLinkNamesAPostOrAMomentByItsToken() {
        installed(QQ)
        installed(WEIBO)
        val me = "15903000004"
        val main = AppFlow.registerNewAccount(me, "Amy")
        val bob = befriend(peer("15903100004", "Bob"))

        // A friend's post on the Voiceimg tab: its options -> QQ.
        val postId = bob.call("POST", "qchat/voice-image/post", JsonObject().apply {
            addProperty("sender", bob.phone); addProperty("text", "春天来了")
        }).getAsJsonObject("data").get("_id").asString
        // The post exists on the server before the Voiceimg tab is opened, and the feed that tab
        // loads must show it.
        main.findViewById<View>(R.id.tab_voiceimg).performClick()
        Screens.idle(1)
        val feed = (main.supportFragmentManager.findFragmentByTag("VoiceimgFragment") as VoiceimgFragment).view!!
        AppFlow.waitFor("Bob's post") { find(feed) { it.id == R.id.more_info && it.isShown } != null }
        // The first shown options button in the feed is taken as the friend's post, the only one
        // created.
        find(feed) { it.id == R.id.more_info && it.isShown }!!.performClick()
        val postDialog = fragment(main, ShareVoiceImgDialog::class.java)
        shot(postDialog, "k2-share-post")
        tap(postDialog, "QQ")
        val postText = started("the post to QQ") { it.`package` == QQ }.getStringExtra(Intent.EXTRA_TEXT)
        // The text opens with the fixed share sentence naming the post's author, and its last line
        // is the link, checked with no suffix and type 0 for a post.
        assertTrue(postText, postText.startsWith("我分享了一段“Bob”的看见，一定要来看看！\nshare.example\n"))
        assertEquals(postId, linked(postText.lines().last(), "", 0).get("targetId").asString)
        closed(postDialog)

        // My moment in my circle: its share button on the circle's page -> Weibo, with the launcher icon.
        val circle = newCircle("晨跑")
        // The moment is posted by this account into the new circle, so its share names this
        // account.
        val momentId = server.peer(me).call("POST", "qchat/circle-moments/timeline", JsonObject().apply {
            addProperty("circleId", circle.id); addProperty("sender", me)
            add("data", JsonObject().apply { addProperty("text", "今天跑了十公里") })
        }).getAsJsonObject("data").get("_id").asString
        main.findViewById<View>(R.id.tab_circle).performClick()
        Screens.idle(1)
        val tab = (main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment).view!!
        AppFlow.waitFor("the circle") { find(tab) { it is TextView && it.text == "晨跑" } != null }
        (find(tab) { it.parent is RecyclerView && find(it) { v -> v is TextView && v.text == "晨跑" } != null })!!.findViewById<View>(R.id.avatar).performClick()
        val page = AppFlow.next(main, CircleDetailsActivity::class.java)
        AppFlow.waitFor("the moment") { find(page.window.decorView) { it.id == R.id.share && it.isShown } != null }
        find(page.window.decorView) { it.id == R.id.share && it.isShown }!!.performClick()
        tap(fragment(page, ShareCircleMomentDialog::class.java), "微博")
        // Weibo's entry activity must have been started. The text intent to Weibo follows, and its
        // last line is a type 1 link for a moment.
        entry(WBEntryActivity::class.java)
        val momentText = started("the moment to Weibo") { it.`package` == WEIBO }.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(momentText, momentText.startsWith("我分享了一段“Amy”的发表，一定要来看看！\n"))
        assertEquals(momentId, linked(momentText.lines().last(), "", 1).get("targetId").asString)
    }

    @Test
    fun rules_aMissingPlatformAppIsReported() {
        // Nothing but the app is installed, and starting another app's screen fails as on a phone.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        ShadowLog.clear()
        val main = AppFlow.registerNewAccount("15903000005", "Amy")
        val dialog = shareApp(main)

        // WeChat: the OpenSDK refuses to send, and nothing comes back.
        tap(dialog, "微信好友")
        // The OpenSDK logs the signature check failure under its own tag, and no result callback
        // follows.
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").any { it.msg == "sendReq failed for wechat app signature check failed" })
        assertEquals(emptyList<Pair<Int, String?>>(), results)

        // QQ: starting QQ fails; any result closes the dialog.
        tap(dialog, "QQ")
        // QQ's failure comes back as SENT_FAILED with the text shown to the user.
        assertEquals(listOf(ShareSubject.SHARE_CODE_SENT_FAILED to "未安装QQ，或QQ版本过低！"), results)
        closed(dialog)

        // Weibo: the SDK answers a failure at once.
        results.clear()
        // The dialog closed, so it is opened again for Weibo. With Weibo absent, the entry
        // activity still gets a result intent and reports a failed send.
        tap(shareApp(main), "微博")
        val weibo = entry(WBEntryActivity::class.java)
        weibo.newIntent(started("Weibo's result") { it.component?.className == WBEntryActivity::class.java.name })
        assertEquals(listOf(ShareSubject.SHARE_CODE_SENT_FAILED to "分享失败"), results)
    }

    // ---- helpers ----

    /** A phone with [pkg] installed. */
    private fun installed(pkg: String) {
        // The shadow package manager now resolves [pkg] as installed. Nothing runs for it, so
        // intents sent to it are only recorded.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        })
    }

    private fun meTab(main: MainActivity): AccountFragment2 {
        main.findViewById<View>(R.id.tab_account).performClick()
        // Idling lets the tab attach AccountFragment2 before the tag lookup; the cast throws if it
        // is missing.
        Screens.idle(1)
        return main.supportFragmentManager.findFragmentByTag("AccountFragment2") as AccountFragment2
    }

    /** Me tab -> share the app -> ShareAppDialog. */
    private fun shareApp(main: MainActivity): ShareAppDialog {
        meTab(main).view!!.findViewById<View>(R.id.share_qchat).performClick()
        return fragment(main, ShareAppDialog::class.java)
    }

    /**
     * Only rows currently laid out are children, so an off-screen row is not found. A row matches
     * when a TextItemView title or a TextView text under it equals [title].
     */
    private fun row(list: RecyclerView, title: String): View? = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { row ->
        find(row) { (it is TextItemView && it.getTitle() == title) || (it is TextView && it.text.toString() == title) } != null
    }

    /** Taps the platform [title] in a share dialog. */
    private fun tap(dialog: DialogFragment, title: String) {
        val list = dialog.view!!.findViewById<RecyclerView>(R.id.list)
        // Waits for the row to appear before tapping, then idles so the tap's work has run before
        // the caller checks intents or results.
        AppFlow.waitFor("$title in the dialog") { row(list, title) != null }
        row(list, title)!!.performClick()
        Screens.idle()
    }

    /** Draws [dialog]'s own window (Screens.shot draws the activity's) into target/screenshots. */
    private fun shot(dialog: DialogFragment, name: String) {
        // The dialog must already be laid out, because Bitmap.createBitmap rejects a zero width or
        // height.
        val view = dialog.dialog.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The parent directories are made first, and an existing file of the same name is
        // overwritten; PNG is lossless, so the quality value has no effect.
        FileOutputStream(File("target/screenshots/$name.png").apply { parentFile.mkdirs() }).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Waits until the fragment is no longer added to its activity.
     */
    private fun closed(dialog: DialogFragment) = AppFlow.waitFor("the dialog closed") { !dialog.isAdded }

    /** The entry activity [cls] the app started, created as the system would. */
    private fun <T : android.app.Activity> entry(cls: Class<T>): ActivityController<T> =
            Robolectric.buildActivity(cls, started(cls.simpleName) { it.component?.className == cls.name }).setup()

    /** Checks [link] is a share link with [suffix] and answers what the server holds for its token (of [type], from me). */
    private fun linked(link: String, suffix: String, type: Int): JsonObject {
        // matchEntire and !! fail unless the whole link matches. Group 1 is the token, everything
        // up to a question mark, and group 2 is the rest, so a token abc followed by ?phone=X
        // gives the suffix ?phone=X.
        val match = Regex("https://www\\.share-host\\.example/app/in-app-share/([^?]+)(.*)").matchEntire(link)!!
        assertEquals(suffix, match.groupValues[2])
        // The token is resolved on the stub server, and the record's sender must be the account
        // logged in now.
        val share = server.share(match.groupValues[1])
        assertEquals(type, share.get("type").asInt)
        assertEquals(accountManager.currentAccount!!.phone, share.get("sender").asString)
        return share
    }

    private fun newCircle(name: String): CircleModel {
        var made: CircleModel? = null
        // The circle's image is a generated photo named after the circle; the wait needs a
        // non-empty id, not just a callback.
        circleManager.createCircle(MediaFactory.createForImage(photo("$name.png", Color.CYAN).path), name) { _, circle, _ -> made = circle }
        AppFlow.waitFor("the circle $name") { made?.id?.isNotEmpty() == true }
        return made!!
    }

    /** [resp] as WeChat sends it back to the app's WXEntryActivity (the OpenSDK's own channel). */
    private fun fromWeChat(resp: BaseResp): Intent {
        val app = RuntimeEnvironment.getApplication()
        // Sends the response through the OpenSDK's own channel, addressed to this app's package.
        MMessageActV2.send(app, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            content = "weixin://sendresp"
            bundle = Bundle().also { resp.toBundle(it) }
        })
        // The intent the SDK started for WXEntryActivity is taken back and given the token extra
        // before the activity is built from it; putExtra returns that same intent.
        return started("WeChat's answer") { it.component?.className == WXEntryActivity::class.java.name }
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
    }

    companion object {
        /**
         * These package names both install the platform apps and match the intents started for
         * them.
         */
        const val QQ = "com.tencent.mobileqq"
        const val WEIBO = "com.sina.weibo"
    }
}
