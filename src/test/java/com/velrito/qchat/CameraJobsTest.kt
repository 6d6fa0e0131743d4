/*
 * Runs the camera and photo jobs against the app inside Robolectric. Each test registers an
 * account or opens a screen through AppFlow and fills the shadow album with generated bitmaps. It
 * then taps real views and checks the outcome in one of three places: the intent the next screen
 * was started with, a decoded file's bounds, or the app's managers. Helpers at the bottom walk to
 * the in-app camera, fire shutter taps as raw touch events and read the paths handed to the
 * editor. Tests that open a camera grant CAMERA and RECORD_AUDIO before the camera screen opens.
 */
package com.velrito.qchat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.SystemClock
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.otaliastudios.cameraview.Facing
import com.otaliastudios.cameraview.Flash
import com.otaliastudios.cameraview.QCameraView
import com.velrito.qchat.account.activity.AccountDetailsActivity
import com.velrito.qchat.account.activity.MyCollectionActivity
import com.velrito.qchat.camera.MultiSelectCameraFragment
import com.velrito.qchat.camera.SingleSelectCameraFragment
import com.velrito.qchat.camera.capture.CaptureActivity
import com.velrito.qchat.camera.capture.decode.QRCodeEncoder
import com.velrito.qchat.circle.CircleCreateActivity
import com.velrito.qchat.circle.CircleProfileActivity
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.getCommonDir
import com.velrito.qchat.common.savePhoto
import com.velrito.qchat.common.toTime
import com.velrito.qchat.component.ListDialog
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.collectionManager
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.manager.account.sessionManager
import com.velrito.qchat.manager.media.MediaFactory
import com.velrito.qchat.photo.MultiSelectMediaActivity
import com.velrito.qchat.photo.MultiSelectPhotoFragment
import com.velrito.qchat.photo.PreviewPhotoFragment
import com.velrito.qchat.photo.SingleSelectMediaActivity
import com.velrito.qchat.photo.SingleSelectPhotoFragment
import com.velrito.qchat.photo.model.PhotoModel
import com.velrito.qchat.photo.model.PhotoViewModel
import com.velrito.qchat.register.AvatarCoverView
import com.velrito.qchat.register.ProfileActivity
import com.velrito.qchat.register.ProfileCropActivity
import com.velrito.qchat.register.RegisterActivity
import com.velrito.qchat.ui.activity.SingleCheckImageAndVideoActivity
import com.velrito.qchat.ui.activity.WebActivity
import com.velrito.qchat.voiceimg.ui.activity.VoiceimgEditActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Camera and photos (jobs N1-N5): the in-app camera, the gallery picker, avatar crops, viewing and saving, album QR codes. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CameraJobsTest : JobsTestBase() {

    @Test
    fun n1_shootsASquarePhotoWithFlashAndTheFrontCamera() {
        // voiceimgCamera grants the permissions and waits until the camera has started, so the
        // flash and facing taps below reach a started view.
        val camera = voiceimgCamera(AppFlow.registerNewAccount("15906000001", "Alice"))
        val root = camera.view!!
        val view = root.findViewById<QCameraView>(R.id.camera)
        root.findViewById<View>(R.id.flash).performClick()
        root.findViewById<View>(R.id.flash_on).performClick()
        root.findViewById<View>(R.id.front).performClick()
        // Both values are read from the QCameraView itself, so this checks that the taps reached
        // the camera and not just the buttons.
        assertEquals(listOf(Flash.ON, Facing.FRONT), listOf(view.flash, view.facing))
        // The 1:1 ratio is chosen before the shot; it shows up below as a file with equal sides.
        root.findViewById<View>(R.id.ration11).performClick()
        // shoot returns only once the strip's adapter holds one more item, so btn_yes has a shot
        // to confirm.
        shoot(root)
        root.findViewById<View>(R.id.btn_yes).performClick()
        // single() fails if the editor got no paths or more than one, so exactly this shot must be
        // passed on.
        val shot = edited().single()
        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels; the
        // expected result is 480 by 480.
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(shot, it) }
        assertEquals(listOf(480, 480), listOf(size.outWidth, size.outHeight))
    }

    @Test
    fun n2_picksFromAnAlbumFolderThroughThePreview() {
        // Two generated photos go into the shadow album, and the grid then shows three cells. The
        // grid always has one more cell than the album has photos, as n3 (two cells for one) and
        // n5 also show.
        album(photo("n2a.png", Color.RED), photo("n2b.png", Color.BLUE))
        val main = AppFlow.registerNewAccount("15906000002", "Alice")
        main.findViewById<View>(R.id.create_voiceimg).performClick()
        val media = AppFlow.next(main, MultiSelectMediaActivity::class.java)
        val picker = fragment(media, MultiSelectPhotoFragment::class.java).view!!
        val grid = picker.findViewById<RecyclerView>(R.id.photo_list)
        // waitFor polls until the RecyclerView has laid out that many children.
        AppFlow.waitFor("the album") { grid.childCount == 3 }
        // The folder dropdown lists the one folder, "Camera"; choosing it shows its two photos.
        picker.findViewById<View>(R.id.title).performClick()
        val folders = picker.findViewById<RecyclerView>(R.id.folder_list)
        AppFlow.waitFor("the folders") { folders.childCount == 1 }
        folders.getChildAt(0).performClick()
        // The idle lets the folder choice reach the grid before the second cell is tapped.
        Screens.idle(1)
        // The second cell opens in the preview, where check, artwork and send hand the file on.
        // The editor must receive the second photo's path under the cache dir.
        grid.getChildAt(1).findViewById<View>(R.id.image).performClick()
        val preview = fragment(media, PreviewPhotoFragment::class.java).view!!
        preview.findViewById<View>(R.id.check).performClick()
        preview.findViewById<View>(R.id.artwork).performClick()
        preview.findViewById<View>(R.id.send).performClick()
        assertEquals(listOf(File(RuntimeEnvironment.getApplication().cacheDir, "n2b.png").path), edited())
    }

    @Test
    fun n3_cropsAndRotatesAnAlbumPhotoIntoTheAvatar() {
        // An album of one photo gives a grid of two cells, hence the wait for two.
        album(photo("n3.png", Color.GREEN))
        val details = details(AppFlow.registerNewAccount("15906000003", "Alice"))
        // The avatar is read before the crop so the final wait can tell when it has changed.
        val before = accountManager.currentAccount!!.avatar
        details.findViewById<View>(R.id.update_avatar).performClick()
        val crop = AppFlow.next(details, ProfileCropActivity::class.java)
        crop.findViewById<View>(R.id.btn_photo).performClick()
        val picker = AppFlow.next(crop, SingleSelectMediaActivity::class.java)
        val grid = fragment(picker, SingleSelectPhotoFragment::class.java).view!!.findViewById<RecyclerView>(R.id.photo_list)
        AppFlow.waitFor("the album") { grid.childCount == 2 }
        grid.getChildAt(0).performClick()
        // Tapping a photo in the single-select picker finishes the picker at once, with no confirm
        // step.
        assertTrue(picker.isFinishing)
        // The crop is rotated before it is cut; the checks below cover only the result's size, not
        // its rotation.
        crop.findViewById<View>(R.id.btn_rotate).performClick()
        crop.findViewById<View>(R.id.btn_crop).performClick()
        Screens.shot(crop, "n3-avatar-crop")
        // The crop is the square under the cover's circle, handed back to the details screen.
        val result = shadowOf(crop).resultIntent
        // Example: with a centralWidth of 300, the file named in the "path" extra must decode as
        // 300 by 300.
        val side = crop.findViewById<AvatarCoverView>(R.id.cover).centralWidth
        val size = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(result.getStringExtra("path"), it) }
        assertEquals(listOf(side, side), listOf(size.outWidth, size.outHeight))
        shadowOf(details).receiveResult(crop.intent, Activity.RESULT_OK, result)
        // The avatar changes asynchronously, so the current account is polled instead of asserted
        // at once.
        AppFlow.waitFor("the new avatar") { accountManager.currentAccount!!.avatar != before }
    }

    @Test
    fun n4_viewsAndSavesACollectedImage() {
        // The album is empty; the image in this test comes from the sent message, not the gallery.
        album()
        val main = AppFlow.registerNewAccount("15906000004", "Alice")
        val bob = befriend(peer("15906100004", "Bob"))
        // Session type 0, the type a friend's chat carries in ChatJobsTest.b15.
        val session = sessionManager.createSession(bob.phone, 0)
        messageManager.send(listOf(MediaFactory.createForImage(photo("n4.png", Color.MAGENTA).path)), session)
        // The image message counts as sent once a type-1 message in the session carries a url.
        AppFlow.waitFor("the image sent") { messageManager.getMessages(session, null).any { it.type == 1 && it.url != null } }
        var collected = false
        // collection answers through a callback; its first argument is kept as the flag the next
        // wait polls.
        collectionManager.collection(messageManager.getMessages(session, null).first { it.type == 1 }) { ok, _ -> collected = ok }
        AppFlow.waitFor("the image collected") { collected }
        // The app stores the collection in the background after that answer (AccountDatabase.insert).
        AppFlow.waitFor("the collection stored") { collectionManager.getAllCollections().isNotEmpty() }

        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle(1)
        // The account tab's fragment is found by its tag once the tab tap has settled. Its
        // collection_block opens the list of collections.
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(R.id.collection_block).performClick()
        val collections = AppFlow.next(main, MyCollectionActivity::class.java)
        val list = collections.findViewById<RecyclerView>(R.id.list)
        AppFlow.waitFor("the collection") { list.childCount == 1 }
        list.getChildAt(0).findViewById<View>(R.id.image).performClick()
        val viewer = AppFlow.next(collections, SingleCheckImageAndVideoActivity::class.java)
        // The viewer loads its image asynchronously, so the screenshot waits for a drawable first.
        AppFlow.waitFor("the image shown") { viewer.findViewById<ImageView>(R.id.photo_view).drawable != null }
        Screens.idle(1)
        Screens.shot(viewer, "n4-collected-image")
        // A long press on the picture opens a ListDialog. Its first entry starts the save, which
        // reports through a toast whose text is compared exactly.
        viewer.findViewById<View>(R.id.photo_view).performLongClick()
        val dialog = fragment(viewer, ListDialog::class.java)
        dialog.view!!.findViewById<RecyclerView>(R.id.list).getChildAt(0).performClick()
        AppFlow.waitFor("the saved toast") { ShadowToast.getTextOfLatestToast() == "文件保存成功" }
    }

    @Test
    fun n5_opensAWebLinkReadFromAnAlbumQrCode() {
        val url = "https://example.org/qchat"
        // The QR image is encoded at 400 px in black and written as a PNG. That PNG is the only
        // photo in the album.
        album(png(QRCodeEncoder.syncEncodeQRCode(url, 400, Color.BLACK)!!))
        val main = AppFlow.registerNewAccount("15906000005", "Alice")
        main.findViewById<View>(R.id.btn_right).performClick()
        // The right title button shows a popup window. The application shadow gives the latest
        // one, whose scan entry opens CaptureActivity.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<View>(R.id.scan).performClick()
        val capture = AppFlow.next(main, CaptureActivity::class.java)
        // The capture screen's right button opens its album picker as a SingleSelectPhotoFragment.
        capture.findViewById<View>(R.id.btn_right).performClick()
        val grid = fragment(capture, SingleSelectPhotoFragment::class.java).view!!.findViewById<RecyclerView>(R.id.photo_list)
        AppFlow.waitFor("the album") { grid.childCount == 2 }
        grid.getChildAt(0).performClick()
        // Reading the picked image must start WebActivity with the encoded text unchanged in
        // extra_web_url.
        val web = started("the web page") { it.component?.className == WebActivity::class.java.name }
        assertEquals(url, web.getStringExtra("extra_web_url"))
    }

    @Test
    fun rules_theCircleAvatarIsTheSquareUnderTheMask() {
        grantCamera()
        val main = AppFlow.registerNewAccount("15906000011", "Alice")
        main.findViewById<View>(R.id.tab_circle).performClick()
        Screens.idle(1)
        main.supportFragmentManager.findFragmentByTag("CircleFragment")!!.view!!.findViewById<View>(R.id.btn_right).performClick()
        val create = AppFlow.next(main, CircleCreateActivity::class.java)
        create.findViewById<View>(R.id.avatar).performClick()
        val profile = AppFlow.next(create, CircleProfileActivity::class.java)
        // Only events with the action circle_avatar_result are kept; the avatar bitmap arrives as
        // their obj1.
        val results = ArrayList<Event>()
        val listener = object : Any() {
            @Subscribe
            fun on(event: Event) { if (event.action == "circle_avatar_result") results.add(event) }
        }
        // The listener is registered before the shot and unregistered in finally, so it never
        // outlives the test on the default bus.
        EventBus.getDefault().register(listener)
        try {
            AppFlow.waitFor("the camera open") { profile.findViewById<QCameraView>(R.id.camera).isStarted }
            profile.findViewById<View>(R.id.capture).performClick()
            AppFlow.waitFor("the shot shown") { profile.findViewById<View>(R.id.image_view).visibility == View.VISIBLE }
            // zoom_in is tapped before finish, yet the bitmap must still match the mask, so the
            // output size does not follow the zoom.
            profile.findViewById<View>(R.id.zoom_in).performClick()
            profile.findViewById<View>(R.id.finish).performClick()
            Screens.shot(profile, "rules-circle-avatar")
            AppFlow.waitFor("the avatar") { results.isNotEmpty() }
        } finally {
            EventBus.getDefault().unregister(listener)
        }
        val mask = profile.findViewById<View>(R.id.mask)
        val avatar = results.single().obj1 as Bitmap
        // Example: a mask laid out at 600 by 600 must give a 600 by 600 bitmap, and the profile
        // screen must be finishing.
        assertEquals(listOf(mask.width, mask.height), listOf(avatar.width, avatar.height))
        assertTrue(profile.isFinishing)
    }

    @Test
    fun rules_selectionStopsAtTheLimitAndOneReplaces() {
        val (a, b, c) = listOf("a.png", "b.png", "c.png").map { PhotoModel(it, false) }
        val model = PhotoViewModel().apply { setMaxSelectCount(2) }
        // With a limit of two, a and b are accepted and c is refused, leaving [a, b] in selection
        // order.
        assertEquals(listOf(true, true, false), listOf(a, b, c).map { model.select(it) })
        assertEquals(listOf(a, b), model.getSelectedPhotos())
        // The limit drops to one before clear(). Selecting c while a is held then returns true and
        // replaces a, leaving [c].
        model.setMaxSelectCount(1)
        model.clear()
        model.select(a)
        assertTrue(model.select(c))
        assertEquals(listOf(c), model.getSelectedPhotos())
    }

    @Test
    fun rules_anAvatarPickTakesImagesOnly() {
        grantCamera()
        // A still png and a gif; the grid again has one more cell than the album has photos.
        album(photo("still.png", Color.RED), photo("moving.gif", Color.BLUE))
        // Registering: the avatar's camera button opens the picker on its camera page, image only.
        val register = AppFlow.next(AppFlow.launch(), RegisterActivity::class.java)
        AppFlow.logIn(register, "15906000012")
        val profile = AppFlow.next(register, ProfileActivity::class.java)
        profile.findViewById<View>(R.id.btn_camera).performClick()
        val picker = AppFlow.next(profile, SingleSelectMediaActivity::class.java)
        val grid = fragment(picker, SingleSelectPhotoFragment::class.java).view!!.findViewById<RecyclerView>(R.id.photo_list)
        AppFlow.waitFor("the album") { grid.childCount == 3 }
        // Only the first two cells are checked: the first shows no cover and the second does.
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { grid.getChildAt(it).findViewById<View>(R.id.cover).visibility })

        val camera = fragment(picker, SingleSelectCameraFragment::class.java).view!!
        val view = camera.findViewById<QCameraView>(R.id.camera)
        AppFlow.waitFor("the camera open") { view.isStarted }
        // The avatar's camera page opens on the front camera.
        assertEquals(Facing.FRONT, view.facing)
        // A long hold, which records a video elsewhere, takes a picture here.
        val shutter = camera.findViewById<View>(R.id.shutter)
        // Down and up are 800 ms apart in event time. The thread also sleeps 800 ms of real time
        // with an idle before the up, so the hold is long on both clocks.
        val now = SystemClock.uptimeMillis()
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        Thread.sleep(800)
        Screens.idle(1)
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 800, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // The hold must start the crop screen with a .jpg source, a picture rather than a
        // recording.
        val crop = started("the crop") { it.component?.className == ProfileCropActivity::class.java.name }
        assertTrue(crop.getStringExtra("extra_source_path").endsWith(".jpg"))
    }

    @Test
    fun rules_savingFilesTheCopyUnderItsKind() {
        // Records each MediaStore insert with its values, in order; the fake provider answers
        // every insert with the uri it was given.
        val inserted = ArrayList<Pair<Uri, ContentValues>>()
        // Registered under MediaStore.AUTHORITY, so the app's media-store inserts reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = uri.also { inserted.add(uri to values!!) }
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        val app = RuntimeEnvironment.getApplication()
        // A png, a 24-byte mp4 and a text file are each saved. Every copy must match its source
        // byte for byte and land directly in getCommonDir.
        val saved = listOf(photo("keep.png", Color.RED), File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(24)) },
                File(app.cacheDir, "notes.txt").apply { writeText("x") }).map { file ->
            var path: String? = null
            // savePhoto reports through a callback: ok must be true, and p is the copy's path,
            // which the next wait polls for.
            file.path.savePhoto { ok, p -> assertTrue(ok); path = p }
            AppFlow.waitFor("${file.name} saved") { path != null }
            assertTrue(File(path).readBytes().contentEquals(file.readBytes()))
            assertEquals(app.getCommonDir(), File(path).parentFile)
            path!!
        }
        // Exactly two inserts: the png under the images table and the mp4 under the video table,
        // each with its mime type. The text file is copied but not inserted.
        assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "image/png", MediaStore.Video.Media.EXTERNAL_CONTENT_URI to "video/mp4"),
                inserted.map { it.first to it.second.getAsString(MediaStore.MediaColumns.MIME_TYPE) })
        // Each insert's DATA column holds the copy's path, not the source's.
        assertEquals(saved.take(2), inserted.map { it.second.getAsString(MediaStore.MediaColumns.DATA) })
        // A save in the same second as an earlier one of its kind keeps that file.
        val taken = listOf(0L, 1000L).map { File(app.getCommonDir(), "IMAGE_${(System.currentTimeMillis() + it).toTime("yyyyMMdd_HHmmss")}.png").apply { writeText("taken") } }
        var again: String? = null
        saved[0].savePhoto { _, p -> again = p }
        AppFlow.waitFor("a second png saved") { again != null }
        assertTrue(taken.all { it.readText() == "taken" })
    }

    /** Main screen -> the create button -> the picker's camera page (MultiSelectCameraFragment), open. */
    private fun voiceimgCamera(main: MainActivity): MultiSelectCameraFragment {
        // Granted before the picker opens, so the camera page can start.
        grantCamera()
        main.findViewById<View>(R.id.create_voiceimg).performClick()
        val media = AppFlow.next(main, MultiSelectMediaActivity::class.java)
        // tab_camera switches the picker from its album to the camera page.
        media.findViewById<View>(R.id.tab_camera).performClick()
        val camera = fragment(media, MultiSelectCameraFragment::class.java)
        // Returns only once the QCameraView reports started, so callers can use the camera at
        // once.
        AppFlow.waitFor("the camera open") { camera.view!!.findViewById<QCameraView>(R.id.camera).isStarted }
        return camera
    }

    /** A tap on the shutter; waits for the shot in the strip. */
    private fun shoot(root: View) {
        // The count is read before the tap, so the wait detects exactly one new shot.
        val shots = root.findViewById<RecyclerView>(R.id.list).adapter!!
        val before = shots.itemCount
        val shutter = root.findViewById<View>(R.id.shutter)
        val now = SystemClock.uptimeMillis()
        // A 50 ms press counts as a tap here; rules_anAvatarPickTakesImagesOnly holds for 800 ms
        // instead.
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        shutter.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1f, 1f, 0))
        AppFlow.waitFor("the shot") { shots.itemCount == before + 1 }
    }

    /** The paths handed to the voiceimg editor. */
    private fun edited(): List<String> {
        // The editor's intent is taken from started(), matched by component class name.
        val edit = started("the editor") { it.component?.className == VoiceimgEditActivity::class.java.name }
        // The extra comes back as a Serializable; the cast assumes a list of path strings.
        @Suppress("UNCHECKED_CAST")
        return edit.getSerializableExtra("extra_photo_contents") as List<String>
    }

    private fun details(main: MainActivity): AccountDetailsActivity {
        // The same walk as in n4: the account tab, then its fragment by tag, then profile_block
        // opens the details screen.
        main.findViewById<View>(R.id.tab_account).performClick()
        Screens.idle(1)
        main.supportFragmentManager.findFragmentByTag("AccountFragment2")!!.view!!.findViewById<View>(R.id.profile_block).performClick()
        return AppFlow.next(main, AccountDetailsActivity::class.java)
    }

    private fun grantCamera() {
        // Granted through the application's shadow, so the app's later permission checks for these
        // two pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }

    private fun png(bitmap: Bitmap): File {
        // createTempFile picks a unique name under the cache dir. PNG is lossless, so the quality
        // of 100 does not change the bytes.
        return File.createTempFile("qrcode", ".png", RuntimeEnvironment.getApplication().cacheDir).also { file ->
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
