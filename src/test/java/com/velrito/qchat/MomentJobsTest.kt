/*
 * Robolectric tests that drive the app's moment screens by clicks and then check the result both
 * on the test server and in the app's local managers. Every test first registers its own account
 * under a distinct phone number, then makes a circle with myCircle and seeds moments with post,
 * which writes them straight to the server as that account. Navigation goes through details and
 * detail, which open the circle's page and a moment's page. The helpers row, texts and actions
 * locate what is on screen. Results are read back through serverMoment, serverMoments, likes,
 * collects and comments, which query the server as a separate reader number.
 */
package com.velrito.qchat

import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.account.AccountMomentActivity
import com.velrito.qchat.account.MomentAdapter
import com.velrito.qchat.account.activity.MyCollectionActivity
import com.velrito.qchat.account.adapter.MyCollectionAdapter2
import com.velrito.qchat.account.dialog.NormalDialog
import com.velrito.qchat.circle.CircleCheckImageAndVideoActivity
import com.velrito.qchat.circle.CircleDetailsActivity
import com.velrito.qchat.circle.CircleDetailsAdapter
import com.velrito.qchat.circle.CircleFragment
import com.velrito.qchat.circle.CircleModel
import com.velrito.qchat.circle.CircleTopCreamActivity
import com.velrito.qchat.circle.CircleTopCreamAdapter
import com.velrito.qchat.circle.MomentCommentModel
import com.velrito.qchat.circle.MomentDetailActivity
import com.velrito.qchat.circle.MomentDetailAdapter
import com.velrito.qchat.circle.MomentPublishActivity
import com.velrito.qchat.common.getCommonDir
import com.velrito.qchat.common.widget.scroll.FooterView
import com.velrito.qchat.common.widget.scroll.IScrollStatus
import com.velrito.qchat.component.ListDialog
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.manager.account.circleManager
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.configManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareCircleMomentDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Moments (jobs E1-E10): publishing, browsing, detail, likes, comments, collecting, pinning, deleting, media. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class MomentJobsTest : JobsTestBase() {

    @Test
    fun e1_publishesAMomentWithAPhoto() {
        // The album provider is registered before any screen opens, so the photo picker's media
        // query finds the photo.
        album(photo("e1.png", Color.RED))
        val main = AppFlow.registerNewAccount("15901000001", "Alice")
        val circle = myCircle("旅行")
        val details = details(main, circle)
        details.findViewById<View>(R.id.publish).performClick()
        val publish = AppFlow.next(details, MomentPublishActivity::class.java)
        publish.findViewById<EditText>(R.id.publish_text).setText("山顶的日出")
        publish.findViewById<View>(R.id.photo).performClick()
        val picker = fragment(publish, MultiSelectPhotoFragment::class.java).view!!
        val grid = picker.findViewById<RecyclerView>(R.id.photo_list)
        // The grid is awaited at two children although the album holds one photo, and the test
        // checks the first child.
        AppFlow.waitFor("the album") { grid.childCount == 2 }
        grid.getChildAt(0).findViewById<View>(R.id.check).performClick()
        picker.findViewById<View>(R.id.btn_right).performClick()
        AppFlow.waitFor("the photo to publish") { publish.findViewById<RecyclerView>(R.id.publish_images).childCount == 1 }
        Screens.shot(publish, "e1-moment-publish")
        publish.findViewById<View>(R.id.publish).performClick()
        // This wait has a larger limit than the others, because publishing also uploads the photo.
        AppFlow.waitFor("the sent toast", 40) { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // single() fails if the server holds no moment or more than one, so this also proves the
        // publish happened exactly once.
        val sent = serverMoments(circle.id).single().asJsonObject
        assertEquals("山顶的日出", sent.get("text").asString)
        // The image is stored as an address under the server's HTTPS base, which shows the photo
        // was uploaded rather than referenced locally.
        assertTrue(sent.getAsJsonArray("contents")[0].asJsonObject.get("image").asString.startsWith(server.httpsBaseUrl()))
        // The assertion reads the same CircleModel instance that myCircle returned, so the app
        // updates lastMoment on the object it already holds.
        assertEquals(sent.get("_id").asString, circle.lastMoment!!.id)
    }

    @Test
    fun e2_browsesACirclesMoments() {
        val me = "15901000002"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("读书")
        post(me, circle.id, "第一本书读完了很好看")
        post(me, circle.id, "第二本书刚刚开始读了")
        val details = details(main, circle)
        // Both moments were posted through the server rather than the app, so they appear only
        // after the page fetches them. The second one posted must come first in the list.
        AppFlow.waitFor("both moments, newest first") { texts(details) == listOf("第二本书刚刚开始读了", "第一本书读完了很好看") }
        // The adapter can hold the items before a row is bound, so the bound view is awaited
        // separately.
        AppFlow.waitFor("the newest row") { row(details, "第二本书刚刚开始读了") != null }
        Screens.shot(details, "e2-circle-moments")
    }

    @Test
    fun e3_browsesMyMomentsAndSearchesThem() {
        val me = "15901000003"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("跑步")
        post(me, circle.id, "今天跑了十公里很开心")
        post(me, circle.id, "明天休息一天不跑步了")
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle()
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(R.id.circle_block).performClick()
        val moments = AppFlow.next(main, AccountMomentActivity::class.java)
        val adapter = moments.findViewById<RecyclerView>(R.id.list).adapter as MomentAdapter
        // adapter.items is checked rather than the child views, because the search below filters
        // this same list.
        AppFlow.waitFor("my two moments") { adapter.items.size == 2 }
        Screens.shot(moments, "e3-my-moments")
        search(moments, "十公里")
        // After the search only the moment containing the keyword remains, and the other moment is
        // filtered out.
        assertEquals(listOf("今天跑了十公里很开心"), adapter.items.map { it.text })
    }

    @Test
    fun e4_opensAMomentsDetailWithItsComments() {
        val me = "15901000004"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("摄影")
        val id = post(me, circle.id, "新买的镜头拍的晚霞")
        // The comment is written on the server before the detail opens, so it must come from the
        // detail page's own load.
        server.peer(me).call("POST", "qchat/circle-moments/comment/$id", JsonObject().apply {
            addProperty("sender", me); addProperty("content", "颜色真好")
        })
        val detail = detail(main, circle, "新买的镜头拍的晚霞")
        val adapter = detail.findViewById<RecyclerView>(R.id.list).adapter as MomentDetailAdapter
        // Item 0 is the moment itself and item 1 is its comment, which makes two items for one
        // comment.
        AppFlow.waitFor("the moment and its comment") { adapter.itemCount == 2 }
        assertEquals("颜色真好", (adapter.getItem(1) as MomentCommentModel).content)
        Screens.shot(detail, "e4-moment-detail")
    }

    @Test
    fun e5_likesAndUnlikesAMoment() {
        val me = "15901000005"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("美食")
        val id = post(me, circle.id, "自己做的红烧肉很好吃")
        val details = details(main, circle)
        AppFlow.waitFor("the row") { row(details, "自己做的红烧肉很好吃") != null }
        row(details, "自己做的红烧肉很好吃")!!.findViewById<View>(R.id.like).performClick()
        // The like count is read from the label text, so the format of that label is part of the
        // check.
        AppFlow.waitFor("the like shown") { row(details, "自己做的红烧肉很好吃")?.let { text(it, R.id.like_count) } == "1人点赞" }
        assertEquals(listOf(me), likes(id))
        Screens.shot(details, "e5-liked")
        row(details, "自己做的红烧肉很好吃")!!.findViewById<View>(R.id.like).performClick()
        // Unliking the last like hides like_layout as INVISIBLE instead of showing a zero count.
        AppFlow.waitFor("the like gone") { row(details, "自己做的红烧肉很好吃")?.findViewById<View>(R.id.like_layout)?.visibility == View.INVISIBLE }
        // An empty likeList on the server confirms that the second tap removed the like rather
        // than adding another.
        assertEquals(emptyList<String>(), likes(id))
    }

    @Test
    fun e6_commentsAndDeletesTheComment() {
        val me = "15901000006"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("电影")
        val id = post(me, circle.id, "周末看了一部老电影")
        val detail = detail(main, circle, "周末看了一部老电影")
        val list = detail.findViewById<RecyclerView>(R.id.list)
        // One child is the moment alone, before any comment exists.
        AppFlow.waitFor("the moment") { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.comment).performClick()
        val dialog = fragment(detail, EditCommentDialog::class.java).view!!
        dialog.findViewById<EditText>(R.id.edit_comment).setText("哪一部？")
        dialog.findViewById<View>(R.id.send_comment_layout).performClick()
        // The sent comment becomes the second row, below the moment.
        AppFlow.waitFor("the comment row") { list.childCount == 2 }
        assertEquals("哪一部？", comments(id).single())
        Screens.shot(detail, "e6-commented")
        // Child 1 is the comment row. Long-pressing it opens the confirm dialog that deletes it.
        list.getChildAt(1).performLongClick()
        fragment(detail, NormalDialog::class.java).view!!.findViewById<View>(R.id.confirm).performClick()
        AppFlow.waitFor("the comment removed") { list.childCount == 1 }
        assertEquals(emptyList<String>(), comments(id))
    }

    @Test
    fun e7_collectsAndUncollectsAMoment() {
        val me = "15901000007"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("收藏")
        val id = post(me, circle.id, "一篇值得收藏的游记")
        val details = details(main, circle)
        AppFlow.waitFor("the row") { row(details, "一篇值得收藏的游记") != null }
        row(details, "一篇值得收藏的游记")!!.findViewById<View>(R.id.collect).performClick()
        // The describe label shows the comment count first, then the collect count. This moment
        // has no comments, so the zero stays the same throughout.
        AppFlow.waitFor("the collect counted") { row(details, "一篇值得收藏的游记")?.let { text(it, R.id.describe) } == "0条评论 / 1次收藏" }
        assertEquals(listOf(me), collects(id))
        // Collecting updates the local moment's collected flag as well as the server's
        // collectList.
        assertTrue(circleManager.getMoment(id)!!.collected)
        // The moment is in the collections (J1 for a moment), as the Me tab lists them.
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle()
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(R.id.collection_block).performClick()
        val collections = AppFlow.next(main, MyCollectionActivity::class.java)
        val adapter = collections.findViewById<RecyclerView>(R.id.list).adapter as MyCollectionAdapter2
        // The collections screen must list this moment by its text and nothing else.
        AppFlow.waitFor("the collected moment") { adapter.items.map { it.moment?.text } == listOf("一篇值得收藏的游记") }
        Screens.shot(collections, "e7-collections")

        // The details activity stays alive behind the collections screen, so its row can still be
        // tapped to uncollect.
        row(details, "一篇值得收藏的游记")!!.findViewById<View>(R.id.collect).performClick()
        AppFlow.waitFor("the collect gone") { row(details, "一篇值得收藏的游记")?.let { text(it, R.id.describe) } == "0条评论 / 0次收藏" }
        assertEquals(emptyList<String>(), collects(id))
        // Uncollecting removes the local collection record as well as the server entry.
        assertNull(collectionManager.getCollectionByTargetId(id))
        // A fresh login's backupTransaction carries the account's collections, and it must now be
        // empty.
        assertEquals(0, server.peer(me).login().getAsJsonObject("backupTransaction").getAsJsonArray("collections").size())
    }

    @Test
    fun e8_pinsAMomentAndViewsThePinnedList() {
        val me = "15901000008"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("精华")
        val id = post(me, circle.id, "这条动态值得置顶一下")
        val details = details(main, circle)
        AppFlow.waitFor("the row") { row(details, "这条动态值得置顶一下") != null }
        // Pinning is reached through the share dialog's action grid, not through a button on the
        // row.
        actions(details, row(details, "这条动态值得置顶一下")!!, "置顶")
        // The pinned counter sits outside the list, so it is searched in the whole window's decor
        // view.
        AppFlow.waitFor("the pinned count") { text(details.window.decorView, R.id.set_top_number) == "1" }
        // The server marks a pin with a positive topTime.
        assertTrue(serverMoment(id)!!.get("topTime").asLong > 0)
        details.findViewById<View>(R.id.set_top).performClick()
        val pinned = AppFlow.next(details, CircleTopCreamActivity::class.java)
        val adapter = pinned.findViewById<RecyclerView>(R.id.list).adapter as CircleTopCreamAdapter
        AppFlow.waitFor("the pinned moment") { adapter.items.map { it.id } == listOf(id) }
        Screens.shot(pinned, "e8-pinned-moments")
    }

    @Test
    fun e9_deletesAMomentFromItsDetail() {
        val me = "15901000009"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("草稿")
        val id = post(me, circle.id, "这条动态发错了要删掉")
        val detail = detail(main, circle, "这条动态发错了要删掉")
        val list = detail.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("the moment") { list.childCount == 1 }
        // Deleting from the detail page uses the same share-dialog action as on the list.
        actions(detail, list.getChildAt(0), "删除")
        AppFlow.waitFor("the deleted toast") { ShadowToast.getTextOfLatestToast() == "删除成功" }
        // After a successful delete the detail page finishes itself.
        assertTrue(detail.isFinishing)
        assertNull(serverMoment(id))
        // The moment is gone both from the server and from the app's local cache.
        assertNull(circleManager.getMoment(id))
    }

    @Test
    fun e10_viewsAMomentsPhotoFullScreenAndSavesIt() {
        val me = "15901000010"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("相册")
        val photos = listOf(photo("e10.png", Color.BLUE), photo("e10b.png", Color.RED))
        post(me, circle.id, "海边", JsonArray().apply {
            // Each photo is uploaded through the account's peer, and the returned address is
            // stored as one content entry. This gives the moment two images.
            photos.forEach { p -> add(JsonObject().apply { addProperty("image", server.peer(me).upload(p.name, p.readBytes())) }) }
        })
        val details = details(main, circle)
        AppFlow.waitFor("the photo row") { row(details, "海边")?.findViewById<ViewGroup>(R.id.images)?.childCount == 2 }
        // Tapping the second image opens the viewer on page 1, which the pager check below relies
        // on.
        row(details, "海边")!!.findViewById<ViewGroup>(R.id.images).getChildAt(1).performClick()
        val viewer = AppFlow.next(details, CircleCheckImageAndVideoActivity::class.java)
        AppFlow.waitFor("the photo shown") { viewer.findViewById<ImageView>(R.id.photo_view).drawable != null }
        Screens.idle(1)
        // Opened on photo 2, swiped back to photo 1, which is long-pressed.
        val pager = viewer.findViewById<ViewPager>(R.id.viewpager)
        // The viewer opens on the page of the image that was tapped.
        assertEquals(1, pager.currentItem)
        pager.currentItem = 0
        Screens.idle(1)
        Screens.shot(viewer, "e10-moment-photo")
        // ViewPager keeps neighbouring pages as children. The shown page is the child whose left
        // edge matches the pager's scroll offset.
        val shown = (0 until pager.childCount).map { pager.getChildAt(it) }.single { it.left == pager.scrollX }
        val album = RuntimeEnvironment.getApplication().getCommonDir()
        // Files already in the save directory are recorded first, so the new file can be told
        // apart afterwards.
        val before = album.listFiles()?.toSet() ?: emptySet()
        shown.findViewById<View>(R.id.photo_view).performLongClick()
        // The first entry of the long-press list is the save action.
        fragment(viewer, ListDialog::class.java).view!!.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        AppFlow.waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "文件保存成功" }
        val saved = album.listFiles()!!.single { it !in before }
        // The saved bytes match photo 1, the page swiped to, and not photo 2, the page the viewer
        // opened on.
        assertTrue("the saved file is photo 1", saved.readBytes().contentEquals(photos[0].readBytes()))
    }

    // ---- rules the jobs rest on ----

    @Test
    fun rules_textOf10To400CharactersAndCommentsOfAtMost200() {
        val me = "15901000021"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("规则")
        val details = details(main, circle)
        details.findViewById<View>(R.id.publish).performClick()
        val publish = AppFlow.next(details, MomentPublishActivity::class.java)
        val field = publish.findViewById<EditText>(R.id.publish_text)
        // The cases run in this order through the same field. Nine characters and 401 characters
        // are each refused with their own message, and exactly ten characters is accepted.
        for ((text, toast) in listOf("一".repeat(9) to "发布内容不能少于10个字符", "一".repeat(401) to "发布内容不能超过400个字符",
                "一".repeat(10) to "发送成功")) {
            field.setText(text)
            publish.findViewById<View>(R.id.publish).performClick()
            AppFlow.waitFor(toast) { ShadowToast.getTextOfLatestToast() == toast }
        }
        // Only the ten-character send succeeded, so single() also proves that neither refused text
        // was stored.
        val moment = circleManager.getMomentsForCircleFromDatabase(circle.id, 0, true, 30).single()
        assertEquals("一".repeat(10), serverMoment(moment.id)!!.get("text").asString)

        var refused: String? = null
        // The refusal is asserted right after the call without waiting, so the over-long comment
        // is rejected before any request is made.
        circleManager.sendComment("评".repeat(201), moment) { ok, message -> if (!ok) refused = message }
        assertEquals("评论内容超过200个字符", refused)
        var sent = false
        circleManager.sendComment("评".repeat(200), moment) { ok, _ -> sent = ok }
        // Exactly 200 characters is the largest comment accepted.
        AppFlow.waitFor("the 200-character comment") { sent }
        assertEquals(listOf("评".repeat(200)), comments(moment.id))
    }

    @Test
    fun rules_likeAddsAndUnlikeTakesOnlyMyOwnLike() {
        val me = "15901000022"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = peer("15901100022", "Bob")
        val circle = myCircle("点赞")
        val id = post(me, circle.id, "大家来给这条点个赞吧")
        // A second account likes the moment on the server first, with mode 0, so the app starts
        // from one like that is not its own.
        bob.call("POST", "qchat/circle-moments/like", null, "momentId=$id", "user=${bob.phone}", "mode=0")
        val details = details(main, circle)
        val shown = { row(details, "大家来给这条点个赞吧")?.let { text(it, R.id.like_count) } }
        AppFlow.waitFor("Bob's like shown") { shown() == "1人点赞" }
        row(details, "大家来给这条点个赞吧")!!.findViewById<View>(R.id.like).performClick()
        // The second tap comes once the row shows my like, as a user's would.
        AppFlow.waitFor("two likes") { likes(id).size == 2 && shown() == "2人点赞" }
        row(details, "大家来给这条点个赞吧")!!.findViewById<View>(R.id.like).performClick()
        // Unliking removes only this account's entry and leaves the other account's like on the
        // server.
        AppFlow.waitFor("my like gone") { likes(id) == listOf(bob.phone) }
        AppFlow.waitFor("the local copy") { circleManager.getMoment(id)!!.likes == listOf(bob.phone) }
        // The local moment keeps the other account's like but reports itself as not liked by this
        // account.
        assertFalse(circleManager.getMoment(id)!!.liked)
    }

    @Test
    fun rules_pagesGoOlderFromTheLastShownMoment() {
        val me = "15901000023"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("分页")
        // The moments are posted oldest first, so the reversed list is newest first, which is the
        // order the page shows.
        val posted = (1..32).map { post(me, circle.id, "第${it}条分页测试动态内容") }
        val details = details(main, circle)
        val adapter = details.findViewById<RecyclerView>(R.id.list).adapter as CircleDetailsAdapter
        // The first page is the newest 30; the footer asks for those older than the last shown.
        AppFlow.waitFor("the first page") { adapter.items.map { it.id } == posted.reversed().take(30) }
        // Setting the footer to Show is what triggers the load of the next page.
        details.findViewById<FooterView>(R.id.footer).status = IScrollStatus.Show
        AppFlow.waitFor("the second page") { adapter.itemCount > 30 }
        // All 32 moments, newest first, with no repeats or gaps. The second page continues from
        // the 30th moment, the oldest one shown.
        assertEquals(posted.reversed(), adapter.items.map { it.id })
    }

    @Test
    fun rules_aDeletedMomentLeavesTheListAndTheCounts() {
        val me = "15901000024"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val circle = myCircle("删除")
        for (text in listOf("先发的一条圈子动态内容", "后发的一条圈子动态内容")) {
            var sent = false
            // These moments go through the app's own sendMoment, unlike post, so configManager
            // counts them.
            circleManager.sendMoment(emptyList(), text, circle) { ok, _ -> sent = ok }
            AppFlow.waitFor("the moment sent") { sent }
        }
        // Two sends give a count of two, one per moment.
        assertEquals(2, configManager.momentCount)
        val details = details(main, circle)
        AppFlow.waitFor("the newest row") { row(details, "后发的一条圈子动态内容") != null }
        actions(details, row(details, "后发的一条圈子动态内容")!!, "删除")
        AppFlow.waitFor("the row gone") { texts(details) == listOf("先发的一条圈子动态内容") }
        // Deleting the newest moment falls lastMoment back to the earlier one.
        assertEquals("先发的一条圈子动态内容", circle.lastMoment!!.text)
        assertEquals(1, configManager.momentCount)
        assertEquals(1, serverMoments(circle.id).size())
        // The circle tab's row now shows the earlier moment.
        val tab = main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment
        // The Circle tab's row for this circle must also show the earlier moment's text.
        AppFlow.waitFor("the row's latest moment") { circleRow(tab, circle.name)?.let { text(it, R.id.content) } == "先发的一条圈子动态内容" }
    }

    // ---- setup ----

    /** A circle of mine, made as CircleCreateActivity makes it. */
    private fun myCircle(name: String): CircleModel {
        var made: CircleModel? = null
        // A circle needs an avatar, so a one-colour image named after the circle is made for it.
        circleManager.createCircle(MediaFactory.createForImage(photo("$name.png", Color.CYAN).path), name) { _, circle, _ -> made = circle }
        // A callback alone is not enough; the circle only counts once it has a non-empty id.
        AppFlow.waitFor("the circle $name") { made?.id?.isNotEmpty() == true }
        return made!!
    }

    /** A moment of [sender] sent to the replacement as the app's sendMoment does (from another device); answers its id. */
    private fun post(sender: String, circleId: String, text: String, contents: JsonArray? = null): String =
            server.peer(sender).call("POST", "qchat/circle-moments/timeline", JsonObject().apply {
                addProperty("circleId", circleId); addProperty("sender", sender)
                add("data", JsonObject().apply { addProperty("text", text); contents?.let { add("contents", it) } })
            }).getAsJsonObject("data").get("_id").asString

    private fun circleRow(tab: CircleFragment, name: String): View? {
        val list = tab.view!!.findViewById<RecyclerView>(R.id.list)
        // Only rows the RecyclerView has laid out are searched, so a circle that is scrolled out
        // of view gives null.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.name) == name }
    }

    /** Circle tab -> the circle's avatar -> CircleDetailsActivity. */
    private fun details(main: MainActivity, circle: CircleModel): CircleDetailsActivity {
        main.findViewById<View>(R.id.tab_circle).performClick()
        // The idle lets the tab's fragment attach before it is looked up by its tag.
        Screens.idle(1)
        val tab = main.supportFragmentManager.findFragmentByTag("CircleFragment") as CircleFragment
        AppFlow.waitFor("${circle.name} on the Circle tab") { circleRow(tab, circle.name) != null }
        // The avatar is what opens the circle's page; a tap elsewhere on the row is not used.
        circleRow(tab, circle.name)!!.findViewById<View>(R.id.avatar).performClick()
        return AppFlow.next(main, CircleDetailsActivity::class.java)
    }

    /** The circle's page -> the moment's row -> MomentDetailActivity. */
    private fun detail(main: MainActivity, circle: CircleModel, text: String): MomentDetailActivity {
        val details = details(main, circle)
        AppFlow.waitFor("the row") { row(details, text) != null }
        // Tapping the row itself opens the moment's detail.
        row(details, text)!!.performClick()
        return AppFlow.next(details, MomentDetailActivity::class.java)
    }

    private fun texts(details: CircleDetailsActivity) =
            (details.findViewById<RecyclerView>(R.id.list).adapter as CircleDetailsAdapter).items.map { it.text }

    /** The shown row of the moment with [text] in a moment list. */
    private fun row(activity: FragmentActivity, text: String): View? {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The match is on the exact text of the content view, and only among bound rows, so a
        // moment scrolled away gives null.
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.content) == text }
    }

    /** The row's share button, then the action [title] of ShareCircleMomentDialog. */
    private fun actions(activity: FragmentActivity, row: View, title: String) {
        row.findViewById<View>(R.id.share).performClick()
        val grid = fragment(activity, ShareCircleMomentDialog::class.java).view!!.findViewById<RecyclerView>(R.id.list)
        // Actions may be bound late, so the wait looks through every view of the grid for the
        // title.
        AppFlow.waitFor("the action $title") { find(grid) { it is TextView && it.text == title } != null }
        (0 until grid.childCount).map { grid.getChildAt(it) }.first { find(it) { v -> v is TextView && v.text == title } != null }.performClick()
    }

    private fun search(activity: FragmentActivity, keywords: String) {
        Screens.idle()
        val field = activity.findViewById<SearchBar>(R.id.search_bar).findViewById<EditText>(R.id.field)
        // The field gets focus before its text is set and the search action is fired through the
        // IME.
        field.requestFocus()
        field.setText(keywords)
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Idling afterwards lets the filtered list settle before the caller reads it.
        Screens.idle()
    }

    private fun serverMoment(id: String): JsonObject? =
            server.peer("15901999999").call("GET", "qchat/circle-moments/query-single-moment/$id", null).get("data")
                    ?.takeIf { it.isJsonObject }?.asJsonObject

    private fun serverMoments(circleId: String): JsonArray =
            server.peer("15901999999").call("GET", "qchat/circle-moments/query-moment?circleId=$circleId&timestamp=0&mode=0&limit=0", null)
                    .getAsJsonArray("data")

    /**
     * The !! fails the test if the moment no longer exists on the server.
     */
    private fun likes(id: String) = serverMoment(id)!!.getAsJsonArray("likeList").map { it.asString }

    private fun collects(id: String) = serverMoment(id)!!.getAsJsonArray("collectList").map { it.asString }

    /**
     * Only each comment's content is kept, in the server's order.
     */
    private fun comments(id: String) = serverMoment(id)!!.getAsJsonArray("comments").map { it.asJsonObject.get("content").asString }
}

