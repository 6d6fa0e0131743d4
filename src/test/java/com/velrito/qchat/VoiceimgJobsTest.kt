/*
 * Drives the app's photo-with-voice posts end to end under Robolectric: each test registers a
 * fresh account through AppFlow, seeds posts straight onto the test server with post(), then
 * clicks through real activities, fragments and dialogs. Afterwards it checks what the screens
 * show, what the server returns and what voiceimgManager or collectionManager hold locally.
 * Helpers at the bottom find feed rows by their message text and open the detail, share and
 * options dialogs. One helper records voice by tapping the recorder's send rectangle. Every step
 * that depends on loading, uploading or a notice goes through AppFlow.waitFor, because that work
 * finishes asynchronously. The rules tests call voiceimgManager directly to pin the limits the
 * jobs rest on.
 */
package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.velrito.qchat.account.AccountFragment2
import com.velrito.qchat.account.activity.MyVoiceImgActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.database.Database
import com.velrito.qchat.database.update
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.voiceimgManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.manager.voiceimg.VoiceimgManager
import com.velrito.qchat.photo.MultiSelectMediaActivity
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.stubserver.Peer
import com.velrito.qchat.ui.dialog.EditCommentDialog
import com.velrito.qchat.ui.dialog.ShareVoiceImgDialog
import com.velrito.qchat.voice.ui.VoiceLayout
import com.velrito.qchat.voiceimg.VoiceimgFragment
import com.velrito.qchat.voiceimg.model.VIContentModel
import com.velrito.qchat.voiceimg.ui.activity.StaredListActivity
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgCommentActivity
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgDetailActivity
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgEditActivity
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgPublishActivity
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgGalleryAdapter
import com.velrito.qchat.voiceimg.ui.adapter.VoiceimgGlobalAdapter
import com.velrito.qchat.voiceimg.ui.widget.VoiceimgEditView
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/** Voiceimg posts, photos with voice (jobs F1-F9): the feed, publishing, detail, likes, comments, delete, share, options, a user's posts. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VoiceimgJobsTest : JobsTestBase() {

    @Test
    fun f1_browsesTheFeedInOneTwoOrThreeColumns() {
        val me = "15902000001"
        val main = AppFlow.registerNewAccount(me, "Alice")
        // The post is seeded on the server before the tab is opened, so the tab's first load can
        // already include it.
        post(me, "春天的第一朵花")
        val tab = voiceimgTab(main)
        val list = tab.view!!.findViewById<RecyclerView>(R.id.list)
        // row() only matches children whose R.id.message holds the text, which is the one-column
        // layout, so this wait also shows that one column is where the tab starts.
        AppFlow.waitFor("the post in one column") { row(tab, "春天的第一朵花") != null }
        Screens.shot(main, "f1-one-column")
        tab.view!!.findViewById<View>(R.id.tworow).performClick()
        // Both the adapter class and a single laid-out child are awaited: in two columns the text
        // sits under R.id.desc rather than R.id.message, so row() cannot be used here.
        AppFlow.waitFor("the post in two columns") { list.adapter is VoiceimgGlobalAdapter && list.childCount == 1 }
        assertEquals("春天的第一朵花", text(list.getChildAt(0), R.id.desc))
        tab.view!!.findViewById<View>(R.id.threerow).performClick()
        // Three columns: a day header over the post's cover.
        AppFlow.waitFor("the day and the cover") { list.adapter is VoiceimgGalleryAdapter && list.childCount == 2 }
        Screens.shot(main, "f1-three-columns")
    }

    @Test
    fun f2_createsAndPublishesAPostWithAVoicePerPhoto() {
        val me = "15902000002"
        // 400x300 is landscape, so the quarter-turn rotation in the crop step must produce a
        // portrait file; the height-over-width check after cropping relies on this.
        val picked = photo("f2.png", Color.RED, 400, 300)
        // Two photos go into the album; with the picker's footer that makes the three grid
        // children awaited below.
        album(picked, photo("f2b.png", Color.BLUE, 400, 300))
        // The picker's camera page, built beside the album, asks for the camera as the picker opens: a user who allowed it.
        // (Unanswered, the request stays on top of the started activities that AppFlow.next reads.)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        microphone()
        val main = AppFlow.registerNewAccount(me, "Alice")
        // A friend is made so the refresh notice sent on publishing can be checked at the end of
        // the test.
        val bob = befriend(peer("15902100002", "Bob"))
        main.findViewById<View>(R.id.create_voiceimg).performClick()
        val media = AppFlow.next(main, MultiSelectMediaActivity::class.java)
        val picker = fragment(media, MultiSelectPhotoFragment::class.java).view!!
        val grid = picker.findViewById<RecyclerView>(R.id.photo_list)
        // Checking cells before all three children exist would make getChildAt fail.
        AppFlow.waitFor("the album and its footer") { grid.childCount == 3 }
        (0 until 2).forEach { grid.getChildAt(it).findViewById<View>(R.id.check).performClick(); Screens.idle(1) }
        picker.findViewById<View>(R.id.btn_right).performClick()
        val edit = AppFlow.next(media, VoiceimgEditActivity::class.java)
        // find returns the first view under the decor view that matches; the edit view's first
        // child is taken to be the ImageView showing the current photo.
        val image = (find(edit.window.decorView) { it is VoiceimgEditView } as ViewGroup).getChildAt(0) as ImageView
        AppFlow.waitFor("the photo to edit") { image.drawable is BitmapDrawable }
        Screens.idle(1)

        // Crop: rotate a quarter turn and keep the whole picture, which stands upright now.
        edit.findViewById<View>(R.id.crop).performClick()
        AppFlow.waitFor("the crop tools") { edit.findViewById<View>(R.id.rotate_right) != null }
        edit.findViewById<View>(R.id.rotate_right).performClick()
        edit.findViewById<View>(R.id.finish_crop).performClick()
        // After the crop, medias[0] points to a new file, which the next assertion confirms is not
        // the picked original.
        val cropped = edit.medias[0].filePath
        assertNotEquals(picked.path, cropped)
        // inJustDecodeBounds reads only the size: 400x300 turned a quarter gives 300x400, so
        // outHeight 400 > outWidth 300.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(cropped, it) }
        assertTrue("${size.outWidth}x${size.outHeight}", size.outHeight > size.outWidth)

        // A filter from the list, then a voice clip for the photo.
        AppFlow.waitFor("the main tools") { edit.findViewById<View>(R.id.filter) != null }
        edit.findViewById<View>(R.id.filter).performClick()
        // The selector may not exist yet, so a null count is treated as zero; more than one child
        // is needed because index 1, the second filter, is tapped next.
        AppFlow.waitFor("the filters") { edit.findViewById<RecyclerView>(R.id.type_selector)?.childCount ?: 0 > 1 }
        edit.findViewById<RecyclerView>(R.id.type_selector).getChildAt(1).findViewById<View>(R.id.preview).performClick()
        // filter_back returns to the main tools, where record() looks for the record_voice button.
        edit.findViewById<View>(R.id.filter_back).performClick()
        record(edit, 0)
        Screens.shot(edit, "f2-edit")
        // The second photo, picked in the gallery, gets a clip of its own.
        edit.findViewById<RecyclerView>(R.id.select_gallery_recycler).getChildAt(1).findViewById<View>(R.id.select_gallery_root).performClick()
        // The gallery tap above makes the second photo current, so the clip is checked on
        // medias[1].
        record(edit, 1)

        edit.findViewById<View>(R.id.next).performClick()
        val publish = AppFlow.next(edit, VoiceimgPublishActivity::class.java)
        // The media handed to the publish screen carries a path other than the crop's, so the
        // filter step wrote the image out again.
        assertNotEquals(cropped, publish.intentMedias()[0].filePath)
        publish.findViewById<EditText>(R.id.voiceimg_publish_content).setText("周末去看花")
        publish.findViewById<View>(R.id.voiceimg_publish).performClick()
        AppFlow.waitFor("the post sent") { ShadowToast.getTextOfLatestToast() == "发送成功" }
        // single() fails if the server holds no post or more than one post for this sender.
        val sent = serverPosts(me).single()
        assertEquals("周末去看花", sent.get("text").asString)
        val contents = sent.getAsJsonArray("contents").map { it.asJsonObject }
        // One content per picked photo, each with its own clip.
        assertEquals(2, contents.size)
        for (content in contents) {
            assertTrue(content.get("image").asString.isNotEmpty())
            // About two seconds of speech: 8 kHz 16-bit samples after the AMR header, as the copying encoder writes them.
            val amr = server.file(content.get("audio").asString)!!
            assertEquals("#!AMR\n", String(amr, 0, 6))
            // 16000 bytes is one second at 8000 samples of 2 bytes each, so more than 6 + 16000
            // bytes means over a second of speech after the header.
            assertTrue("the encoded speech follows the header", amr.size > 6 + 16000)
            // The expected length comes from the file size: e.g. 32006 bytes gives (32006 - 6) /
            // 16000 = 2.0 s, and the reported duration may differ from this by up to 1 s.
            assertEquals("the length in seconds", (amr.size - 6) / 16000.0, content.get("duration").asDouble, 1.0)
        }
        // Friends hear of the new post (a refresh notice of type 8).
        AppFlow.waitFor("the notice at Bob") { refreshes(bob).any { it.get("type").asInt == 8 && it.get("id").asString == sent.get("_id").asString } }
        Screens.shot(publish, "f2-publish")
    }

    @Test
    fun f3_viewsAPostsDetail() {
        val me = "15902000003"
        val main = AppFlow.registerNewAccount(me, "Alice")
        // Two photos, so the detail's page counter starts at "1/2".
        post(me, "海边的日落", 2)
        val detail = detail(main, "海边的日落")
        assertEquals("1/2", text(detail.window.decorView, R.id.count))
        assertEquals("海边的日落", text(detail.window.decorView, R.id.text))
        // hasImage turns true only after the image view has decoded its source, so this waits on
        // the actual picture rather than on the view existing.
        AppFlow.waitFor("the photo shown") { (find(detail.window.decorView) { it is SubsamplingScaleImageView } as SubsamplingScaleImageView).hasImage() }
        // Setting currentItem directly turns the page, and the counter is asserted right after it
        // with no wait.
        detail.findViewById<ViewPager>(R.id.voiceimg_detail_pager).currentItem = 1
        assertEquals("2/2", text(detail.window.decorView, R.id.count))
        Screens.shot(detail, "f3-detail")
    }

    @Test
    fun f4_likesAPostAndSeesWhoLikedIt() {
        val me = "15902000004"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val id = post(me, "新做的蛋糕")
        val tab = voiceimgTab(main)
        AppFlow.waitFor("the post") { row(tab, "新做的蛋糕") != null }
        // The star on the row sends the like; the toast text is the only sign on screen that the
        // server accepted it.
        row(tab, "新做的蛋糕")!!.findViewById<View>(R.id.star).performClick()
        AppFlow.waitFor("the like") { ShadowToast.getTextOfLatestToast() == "点赞成功" }
        // The server's likeList must hold exactly this account's number, once.
        assertEquals(listOf(me), serverPost(id)!!.getAsJsonArray("likeList").map { it.asString })
        AppFlow.waitFor("the liker on the row") { row(tab, "新做的蛋糕")!!.findViewById<View>(R.id.star_avatars).visibility == View.VISIBLE }
        // The row's message button opens the comment screen, whose star_avatars view leads on to
        // the list of likers.
        row(tab, "新做的蛋糕")!!.findViewById<View>(R.id.message).performClick()
        val comments = AppFlow.next(main, VoiceimgCommentActivity::class.java)
        comments.findViewById<View>(R.id.star_avatars).performClick()
        val stared = AppFlow.next(comments, StaredListActivity::class.java)
        // The likers screen's count shows the single like.
        assertEquals("1", text(stared.window.decorView, R.id.count))
        val likers = stared.findViewById<RecyclerView>(R.id.stared_list_recycler)
        AppFlow.waitFor("Alice in the list") { likers.childCount == 1 && text(likers.getChildAt(0), R.id.name) == "Alice" }
        Screens.shot(stared, "f4-stared")
    }

    @Test
    fun f5_commentsRepliesAndDeletesAComment() {
        val me = "15902000005"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val id = post(me, "山顶的云海")
        val tab = voiceimgTab(main)
        AppFlow.waitFor("the post") { row(tab, "山顶的云海") != null }
        // Tapping comment on the row opens EditCommentDialog on the main activity; sending from it
        // then starts VoiceimgCommentActivity.
        row(tab, "山顶的云海")!!.findViewById<View>(R.id.comment).performClick()
        send(fragment(main, EditCommentDialog::class.java), "真美")
        val screen = AppFlow.next(main, VoiceimgCommentActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.comment_content)
        AppFlow.waitFor("the comment") { list.childCount == 1 }
        // Tapping a comment replies to it; the reply is listed under it.
        list.getChildAt(0).findViewById<View>(R.id.comment).performClick()
        send(fragment(screen, EditCommentDialog::class.java), "谢谢")
        AppFlow.waitFor("the reply") { list.childCount == 2 }
        // A reply is shown with a prefix naming the account it replies to.
        assertEquals("回复 Alice: 谢谢", text(list.getChildAt(1), R.id.comment))
        assertEquals("全部2条评论", text(screen.window.decorView, R.id.comment_count_text))
        Screens.shot(screen, "f5-comments")
        // comments[1] is the reply; its originComment holds the _id of comments[0], which is how
        // the reply is tied to the comment it answers.
        val reply = serverPost(id)!!.getAsJsonArray("comments")[1].asJsonObject
        assertEquals(serverPost(id)!!.getAsJsonArray("comments")[0].asJsonObject.get("_id"), reply.get("originComment"))
        // No screen offers deleting a comment: VoiceimgManager.deleteComment is the one way.
        var deleted = false
        val model = voiceimgManager.getVoiceimg(id)!!
        // The first comment with an originComment is the reply; the callback's flag says whether
        // the delete went through.
        voiceimgManager.deleteComment(model.comments!!.first { it.originComment != null }, model) { ok, _ -> deleted = ok }
        AppFlow.waitFor("the reply deleted") { deleted }
        // Only the original comment is left on the server after the reply is deleted.
        assertEquals(listOf("真美"), serverPost(id)!!.getAsJsonArray("comments").map { it.asJsonObject.get("content").asString })
        // Two comments made at the same time, as a server counting whole seconds gives them: both are listed.
        screen.findViewById<View>(R.id.comment).performClick()
        send(fragment(screen, EditCommentDialog::class.java), "再看一次")
        // Both the manager's cached comments and the adapter's count are awaited, so the edit
        // below starts from a screen that already shows two comments.
        AppFlow.waitFor("the second comment") { voiceimgManager.getVoiceimg(id)!!.comments!!.map { it.content } == listOf("真美", "再看一次") && list.adapter!!.itemCount == 2 }
        // The second comment is given the first one's createdTime, so the two now have equal
        // timestamps.
        val twins = voiceimgManager.getVoiceimg(id)!!.apply { comments!![1].createdTime = comments!![0].createdTime }
        // The changed post is written to the account database, and the event makes the screen
        // reload it; the screen must still list two items with equal times, not one.
        Database.INSTANCE.account!!.update(twins)
        EventBus.getDefault().post(Event(VoiceimgManager.EVENT_VOICEIMG_INFO_CHANGED))
        AppFlow.waitFor("both comments listed") { list.adapter!!.itemCount == 2 }
    }

    @Test
    fun f6_deletesAnOwnPost() {
        val me = "15902000006"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val id = post(me, "发错了的一条")
        val tab = voiceimgTab(main)
        // shareDialog opens the grid from the row's more_info button.
        val dialog = shareDialog(main, tab, "发错了的一条")
        // The own post's share grid ends with the delete item.
        shareItem(dialog, 5).performClick()
        AppFlow.waitFor("the post gone") { row(tab, "发错了的一条") == null }
        // The post is gone both from the server, where serverPost finds no page entry, and from
        // the local cache.
        assertNull(serverPost(id))
        assertNull(voiceimgManager.getVoiceimg(id))
    }

    @Test
    fun f7_sharesAPostAsALink() {
        val me = "15902000007"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val id = post(me, "值得分享的风景")
        val tab = voiceimgTab(main)
        val dialog = shareDialog(main, tab, "值得分享的风景")
        Screens.shot(main, "f7-share")
        // The first item shares into a chat of the app, as a link.
        shareItem(dialog, 0).performClick()
        // started() is matched on the class name's suffix alone.
        val forward = started("the forward screen") { it.component?.className?.endsWith("ChatForwardActivity") == true }
        val link = forward.extras!!.keySet().map { forward.extras!!.get(it) }.filterIsInstance<String>().single { it.startsWith("https://") }
        // The share token is the link's last path segment.
        val token = link.substringAfterLast("/")
        assertEquals("https://www.share-host.example/app/in-app-share/$token", link)
        // The server's share record for the token points at this post, with type 0.
        assertEquals(id, server.share(token).get("targetId").asString)
        assertEquals(0, server.share(token).get("type").asInt)
    }

    @Test
    fun f8_forwardsCollectsAndSavesAPostsPhoto() {
        val me = "15902000008"
        val main = AppFlow.registerNewAccount(me, "Alice")
        post(me, "一张好照片")
        album()
        val detail = detail(main, "一张好照片")
        // The detail's second option collects the post.
        option(detail, R.id.voiceimg_dialog_second_option)
        AppFlow.waitFor("the collection") { ShadowToast.getTextOfLatestToast() == "收藏成功" }
        // The app stores the collection in the background after that answer (AccountDatabase.insert).
        AppFlow.waitFor("the collection stored") { collectionManager.getAllCollections().isNotEmpty() }
        // J1 for a post's content: a collection of type 2 holding the content.
        val collected = collectionManager.getAllCollections().single()
        // A post's content is collected as type 2.
        assertEquals(2, collected.type)
        // The snapshot of the collection refers to a file path containing /filesystem/.
        assertTrue(collected.snapshot!!.contains("/filesystem/"))
        // The third option saves the photo; the toast is the sign that it was written.
        option(detail, R.id.voiceimg_dialog_third_option)
        AppFlow.waitFor("the photo saved") { ShadowToast.getTextOfLatestToast() == "保存成功" }
        // The first option forwards, which is checked by the forward screen being started.
        option(detail, R.id.voiceimg_dialog_first_option)
        started("the forward screen") { it.component?.className?.endsWith("ChatForwardActivity") == true }
    }

    @Test
    fun f9_listsAUsersPostsAndSearchesThem() {
        val me = "15902000009"
        val main = AppFlow.registerNewAccount(me, "Alice")
        post(me, "我家的小猫")
        post(me, "今天的晚饭")
        // The account tab's voiceimg_block opens the screen listing this account's own posts.
        main.findViewById<View>(R.id.tab_account).performClick()
        val account = fragment(main, AccountFragment2::class.java)
        account.view!!.findViewById<View>(R.id.voiceimg_block).performClick()
        val mine = AppFlow.next(main, MyVoiceImgActivity::class.java)
        val list = mine.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("the two posts") { list.adapter!!.itemCount == 2 }
        // The search field sits inside search_bar, so it is found through that view.
        val field = mine.findViewById<View>(R.id.search_bar).findViewById<EditText>(R.id.field)
        field.setText("小猫")
        // Setting the text alone is not relied on; the search action from the keyboard is what
        // starts the search.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Both the adapter count and a laid-out child are awaited, so getChildAt(0) below is the
        // single match.
        AppFlow.waitFor("the one match") { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("我家的小猫", text(list.getChildAt(0), R.id.message))
        Screens.shot(mine, "f9-search")
    }

    // ---- rules the jobs rest on ----

    @Test
    fun rules_aPostsTextHasAtMost200Characters() {
        val me = "15902000021"
        AppFlow.registerNewAccount(me, "Alice")
        var refused: String? = null
        // 201 characters are refused through the callback, with ok false and the message kept for
        // the check below.
        voiceimgManager.sendVoiceimg(listOf(MediaFactory.createForImage(photo("r1.png", Color.BLUE).path)), "字".repeat(201)) { ok, message -> if (!ok) refused = message }
        assertEquals("看见内容超过200个字符", refused)
        var sent = false
        // Exactly 200 is accepted, so the limit includes 200.
        voiceimgManager.sendVoiceimg(listOf(MediaFactory.createForImage(photo("r1.png", Color.BLUE).path)), "字".repeat(200)) { ok, _ -> sent = ok }
        AppFlow.waitFor("the 200-character post") { sent }
        // single() also proves that the refused 201-character attempt created no post on the
        // server.
        assertEquals("字".repeat(200), serverPosts(me).single().get("text").asString)
    }

    @Test
    fun rules_aContentIsTypedByItsMedia() {
        val me = "15902000022"
        AppFlow.registerNewAccount(me, "Alice")
        val voiced = MediaFactory.createForImage(photo("r2.png", Color.GREEN).path).apply {
            // The audio file holds only the AMR header, which is enough here for the content to
            // count as a photo with voice.
            audioPath = File(RuntimeEnvironment.getApplication().cacheDir, "r2.amr").apply { writeBytes("#!AMR\n".toByteArray()) }.path
            duration = 2f
        }
        var sent = false
        // Empty text is allowed; the second photo has no audio, so the two contents should get
        // different types.
        voiceimgManager.sendVoiceimg(listOf(voiced, MediaFactory.createForImage(photo("r2b.png", Color.GRAY).path)), "") { ok, _ -> sent = ok }
        AppFlow.waitFor("the post") { sent }
        var fetched: List<VIContentModel>? = null
        // The callback's list holds the account's posts, and single() takes the one post sent
        // above.
        voiceimgManager.getVoiceimgs(0L, true, 20) { _, list -> fetched = list?.single()?.contents }
        AppFlow.waitFor("the post fetched") { fetched != null }
        // 4 for a photo with voice, 1 for a plain photo (3 for a video).
        assertEquals(listOf(4, 1), fetched!!.map { it.type })
        // A content with a video set is typed 3 without any image or audio.
        assertEquals(3, VIContentModel().apply { video = "v.mp4" }.type)
    }

    @Test
    fun rules_theFeedPagesByTwenty() {
        val me = "15902000023"
        val main = AppFlow.registerNewAccount(me, "Alice")
        // The posts are named by number, 1 to 25, in the order they are made.
        repeat(25) { post(me, "第${it + 1}条") }
        val tab = voiceimgTab(main)
        val list = tab.view!!.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("the first page") { list.adapter!!.itemCount == 20 }
        // The newest post comes first, so row 0 shows the 25th post.
        assertEquals("第25条", text(list.getChildAt(0), R.id.message))
        // Scrolling to the last loaded row, index 19, makes the tab load the next page: 20 + 5 =
        // 25 items.
        list.smoothScrollToPosition(19)
        AppFlow.waitFor("the second page") { list.adapter!!.itemCount == 25 }
    }

    @Test
    fun rules_aPostDeletedByItsSenderLeavesTheFeed() {
        val me = "15902000024"
        val main = AppFlow.registerNewAccount(me, "Alice")
        val bob = befriend(peer("15902100024", "Bob"))
        // The post is made as the friend, so it reaches this account's feed as a friend's post.
        val id = post(bob.phone, "Bob的一条看见")
        val tab = voiceimgTab(main)
        AppFlow.waitFor("Bob's post") { row(tab, "Bob的一条看见") != null }
        // Bob deletes it and tells his friends, as VoiceimgManager.deleteVoiceimg does (notice type 7).
        bob.call("DELETE", "qchat/voice-image/post/$id", null)
        // The notice goes out with intent 4, the same value refreshes() filters on, and it is
        // addressed to this account only.
        bob.send(4, JsonObject().apply { addProperty("id", id); addProperty("type", 7) }, UUID.randomUUID().toString(), 0, 0, listOf(me))
        AppFlow.waitFor("the post gone") { row(tab, "Bob的一条看见") == null }
        // The local cache drops the post as well as the feed row.
        assertNull(voiceimgManager.getVoiceimg(id))
    }

    // ---- setup ----

    /** A post of [sender] with [photos] uploaded photos, made through the replacement's API as the app sends it. */
    private fun post(sender: String, text: String, photos: Int = 1): String {
        // The call is made as the sender's peer, so the post belongs to that account.
        val peer = server.peer(sender)
        val contents = JsonArray()
        repeat(photos) {
            // Each photo is a 400x400 magenta PNG, matching the width and height recorded in the
            // content.
            val bytes = ByteArrayOutputStream().also { out ->
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.MAGENTA) }.compress(Bitmap.CompressFormat.PNG, 100, out)
            }.toByteArray()
            contents.add(JsonObject().apply {
                // The value upload returns is stored as the content's image, the same field that
                // f2 checks on posts sent by the app.
                addProperty("image", peer.upload("p$it.png", bytes)); addProperty("width", 400); addProperty("height", 400); addProperty("ext", "png")
            })
        }
        // The id of the new post is read from data._id of the server's answer.
        return peer.call("POST", "qchat/voice-image/post", JsonObject().apply {
            addProperty("sender", sender); addProperty("text", text); add("contents", contents)
        }).getAsJsonObject("data").get("_id").asString
    }

    /**
     * Writes a solid-colour PNG of the given size into the cache directory, replacing any file of
     * the same name.
     */
    private fun photo(name: String, color: Int, width: Int, height: Int): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        FileOutputStream(file).use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Lists the sender's posts through the per-user voice-image endpoint, called as that sender.
     */
    private fun serverPosts(sender: String): List<JsonObject> =
            server.peer(sender).call("GET", "qchat/mine/$sender/voice-image", null).getAsJsonArray("data").map { it.asJsonObject }

    /**
     * Queries one post by id as a different account and returns null when the page is empty, which
     * the delete tests use to prove the post is gone.
     */
    private fun serverPost(id: String): JsonObject? =
            server.peer("15902999999").call("GET", "qchat/voice-image/post/page?postId=$id", null).getAsJsonArray("data").firstOrNull()?.asJsonObject

    /**
     * Keeps the messages of intent 4 that the peer received and returns their package payloads,
     * which hold the notice's type and id.
     */
    private fun refreshes(peer: Peer): List<JsonObject> =
            peer.received().filter { it.get("intent").asInt == 4 }.map { it.getAsJsonObject("package") }

    /**
     * The tab is clicked on every call, so callers can use this to both open and get the fragment.
     */
    private fun voiceimgTab(main: MainActivity): VoiceimgFragment {
        main.findViewById<View>(R.id.tab_voiceimg).performClick()
        return fragment(main, VoiceimgFragment::class.java)
    }

    /** The one-column row that shows [text]. */
    private fun row(tab: VoiceimgFragment, text: String): View? {
        val list = tab.view!!.findViewById<RecyclerView>(R.id.list)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text(it, R.id.message) == text }
    }

    /** Voiceimg tab -> the row's first photo -> VoiceimgDetailActivity. */
    private fun detail(main: MainActivity, text: String): VoiceimgDetailActivity {
        val tab = voiceimgTab(main)
        AppFlow.waitFor("the post") { row(tab, text) != null }
        // The row's content pager holds the post's photos; its first child is tapped to open the
        // detail.
        val pager = row(tab, text)!!.findViewById<ViewPager>(R.id.voiceimg_content_pager)
        AppFlow.waitFor("the photo") { pager.childCount > 0 }
        pager.getChildAt(0).performClick()
        val detail = AppFlow.next(main, VoiceimgDetailActivity::class.java)
        // Robolectric gives the new window no focus; the screen shows its first page on it, as on a phone.
        detail.onWindowFocusChanged(true)
        // The count text holding a "/" shows that the first page has been shown.
        AppFlow.waitFor("the count") { text(detail.window.decorView, R.id.count)?.contains("/") == true }
        return detail
    }

    /** The detail's "more" -> VoiceimgOptionsDialog -> the option [id]. */
    private fun option(detail: Activity, id: Int) {
        detail.findViewById<View>(R.id.more).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
    }

    private fun shareDialog(main: MainActivity, tab: VoiceimgFragment, text: String): ShareVoiceImgDialog {
        AppFlow.waitFor("the post") { row(tab, text) != null }
        // more_info on the row opens ShareVoiceImgDialog as a fragment of the main activity.
        row(tab, text)!!.findViewById<View>(R.id.more_info).performClick()
        return fragment(main, ShareVoiceImgDialog::class.java)
    }

    private fun shareItem(dialog: ShareVoiceImgDialog, position: Int): View {
        val grid = dialog.view!!.findViewById<RecyclerView>(R.id.list)
        // The grid fills asynchronously, so this waits until the requested position exists before
        // returning its child.
        AppFlow.waitFor("the share items") { grid.childCount > position }
        return grid.getChildAt(position)
    }

    /** Records about two seconds of speech on the shown photo, the [index]th, with the record tool, and sends it. */
    private fun record(edit: VoiceimgEditActivity, index: Int) {
        AppFlow.waitFor("the main tools") { edit.findViewById<View>(R.id.record_voice) != null }
        edit.findViewById<View>(R.id.record_voice).performClick()
        AppFlow.waitFor("the recorder") { edit.findViewById<VoiceLayout>(R.id.voice_layout) != null }
        val before = reads
        AppFlow.waitFor("the recording") { reads > before }
        val start = System.currentTimeMillis()
        // Wall-clock time is waited on, so the clip should come out at about two seconds or more.
        AppFlow.waitFor("two seconds of speech") { System.currentTimeMillis() - start > 2000 }
        tapSend(edit.voiceLayout)
        // The clip is known to be attached once the photo's audioPath is no longer empty.
        AppFlow.waitFor("the voice on the photo") { edit.medias[index].audioPath.isNotEmpty() }
        assertTrue("the length shown, ${edit.medias[index].audioDuration} s", edit.medias[index].audioDuration >= 2)
    }

    /** Taps the recorder's send button, the right-hand one, where VoiceButtonHolder draws it. */
    private fun tapSend(layout: VoiceLayout) {
        val holder = VoiceLayout::class.java.getDeclaredField("mVoiceButtonHolder").apply { isAccessible = true }.get(layout)
        val button = holder.javaClass.getDeclaredField("rightRectF").apply { isAccessible = true }.get(holder) as RectF
        val now = SystemClock.uptimeMillis()
        // A down and an up event at the rectangle's centre, 50 ms apart, make up a tap that the
        // layout handles as a press of that button.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, button.centerX(), button.centerY(), 0))
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, button.centerX(), button.centerY(), 0))
    }

    /**
     * Fills the dialog's text field and taps its send area, which sends the comment.
     */
    private fun send(dialog: EditCommentDialog, text: String) {
        dialog.view!!.findViewById<EditText>(R.id.edit_comment).setText(text)
        dialog.view!!.findViewById<View>(R.id.send_comment_layout).performClick()
    }

    /**
     * Reads the media list the edit screen passed to the publish screen as a serializable extra;
     * the cast to a list of VoiceimgMediaModel is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    private fun VoiceimgPublishActivity.intentMedias() =
            intent.getSerializableExtra(VoiceimgPublishActivity.EXTRA_PUBLISH_MEDIAS) as ArrayList<com.velrito.qchat.voiceimg.model.VoiceimgMediaModel>
}
