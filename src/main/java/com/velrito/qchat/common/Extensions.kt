/*
 * Top-level Kotlin extension helpers for an Android chat app. They cover string checks and
 * formatting (phone numbers, emails, links, timestamps, durations), file paths and media saving,
 * view, keyboard and window utilities, Glide image loading, bitmap blur and save, and touch
 * gesture listeners. For saving, savePhoto calls savePath, which uses ext, saveNameForExt and
 * uniquePath so a new file never replaces one already in the common directory. The Context
 * directory helpers pick external app storage when it is mounted and internal storage otherwise.
 * The touch helpers keep their state in locals captured by the listener lambda, so each call
 * starts with fresh, independent state.
 */
package com.velrito.qchat.common

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import android.support.annotation.DrawableRes
import android.support.annotation.FloatRange
import android.support.annotation.IntRange
import android.support.v4.app.DialogFragment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.util.Pair
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneNumberUtils
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.BackgroundColorSpan
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.qchat.QChatApplication
import com.velrito.qchat.R
import com.velrito.qchat.account.activity.AccountDetailsActivity
import com.velrito.qchat.common.impl.GlideApp
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.friend.FriendModel
import com.velrito.qchat.friend.InviteDetailActivity
import com.velrito.qchat.friend.activity.FriendDetailActivity
import com.velrito.qchat.manager.account.accountManager
import com.velrito.qchat.manager.account.privacyManager
import com.velrito.qchat.manager.account.PrivacyStatus
import com.velrito.qchat.voiceimg.ImageFilterType

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import jp.co.cyberagent.android.gpuimage.GPUImage

import net.sourceforge.pinyin4j.PinyinHelper

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 是否移动端手机号
 */
fun String.isMobile(): Boolean = Regex("^1(3[0-9]|4[0-9]|5[0-9]|6[0-9]|7[0-9]|8[0-9]|9[0-9])\\d{8}$").matches(this)

/**
 * 防止重复点击，200ms 内禁用
 */
fun View.repeatClickLock() {
    // The view is disabled at once and re-enabled by a runnable posted to its handler, so taps
    // within the next 200 ms are dropped.
    this.isEnabled = false
    this.postDelayed({ this.isEnabled = true }, 200)
}

/**
 * 隐藏手机号中间四位[4, 7]
 */
fun String.hidPhone(): String = if (this.isMobile()) this.substring(0, 3) + "****" + this.substring(7, 11) else this

/**
 * 获取所有链接
 */
fun String.getLinks(): MutableList<String> {
    // Matches are collected in the order they appear in the text; with no match the list is empty.
    val result = mutableListOf<String>()

    // The pattern matches "http" or "https" in any case, a colon, one or more "//" or backslash
    // separators, then a run of URL characters; group() returns the whole match.
    val m = Pattern.compile("((https?):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE).matcher(this)
    while (m.find()) {
        result.add(m.group())
    }

    return result
}

/**
 * Text that does not parse, such as "" or "1,5", yields -1.0f, the same value a genuine "-1"
 * gives.
 */
fun String.tryToFloat(): Float = try {
    this.toFloat()
} catch (ex: NumberFormatException) {
    -1.0f
}

/**
 * Reports press phases to block: 0 for a tap released before 500 ms, 1 when the 500 ms timer fires
 * while the finger is still down, and 2 when that long press ends by release or cancel.
 */
fun View.setOnPressStateChangeListener(block: View.(Int) -> Unit) {
    // Overwrites any existing tag on the view with its current pressed state as a Boolean.
    this.tag = this.isPressed

    // These locals are captured by the touch listener, so they persist across the events of this
    // view and are shared by the timer observer.
    var isTimeUp = false
    var isActionUp = false
    var disposable: Disposable? = null

    this.setOnTouchListener { _, event ->
        when (event.action) {

            // 开始触摸
            MotionEvent.ACTION_DOWN -> {
                // A new timer starts on each ACTION_DOWN, and its Disposable replaces the one
                // stored before.
                Observable.timer(500, TimeUnit.MILLISECONDS)
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : Observer<Long> {
                            override fun onNext(t: Long) {
                                // The flag is set first, so ACTION_UP knows the long-press phase
                                // has begun and reports 2 instead of 0.
                                isTimeUp = true
                                // 松开了
                                if (isActionUp) {
                                    return
                                }

                                this@setOnPressStateChangeListener.block(1)
                            }

                            override fun onSubscribe(d: Disposable) {
                                // Kept so ACTION_UP and ACTION_CANCEL can stop the pending timer
                                // before it fires.
                                disposable = d
                            }

                            override fun onError(e: Throwable) {
                            }

                            override fun onComplete() {
                            }
                        })
            }

            // 结束触摸
            MotionEvent.ACTION_UP -> {
                isActionUp = true
                // 还没有到500ms，停止
                if (!isTimeUp) {
                    // A short tap reports 0, then disposes the timer so callback 1 never follows
                    // it.
                    this.block(0)
                    if (disposable != null && !disposable!!.isDisposed) {
                        disposable!!.dispose()
                    }
                } else {
                    this.block(2)
                }

                // Both flags are reset so the next ACTION_DOWN starts from a clean state.
                isActionUp = false
                isTimeUp = false
            }

            // 取消触摸
            MotionEvent.ACTION_CANCEL -> {
                // On cancel the pending timer is dropped, and 2 is sent only if 1 was already
                // sent, so every started long press is closed.
                if (disposable != null && !disposable!!.isDisposed) {
                    disposable!!.dispose()
                }

                if (isTimeUp && !isActionUp) {
                    this.block(2)
                }

                isActionUp = false
                isTimeUp = false
            }
        }

        // Returning true consumes every event, so the view's own click and long-click handling
        // never receives them.
        true
    }
}

/**
 * Eleven characters are split 3-4-4, e.g. "13812345678" becomes "138 1234 5678"; any other length
 * goes to PhoneNumberUtils with the device's country code.
 */
fun String.formatMobile(): String {
    return if (this.length == 11) {
        "${subSequence(0, 3)} ${subSequence(3, 7)} ${subSequence(7, 11)}"
    } else {
        PhoneNumberUtils.formatNumber(this, Locale.getDefault().country)
    }
}

fun String.fromHtml(): Spanned {
    // API 24 and above take the compact-mode flag; older versions use the single-argument
    // overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(
            this,
            Html.FROM_HTML_MODE_COMPACT
        )
    } else {
        Html.fromHtml(this)
    }
}

/**
 * 是否邮箱地址
 */
fun String.isEmail(): Boolean {
    // Local part of letters, digits, underscore, hyphen and dot; the domain is either a bracketed
    // three-number prefix or dotted labels, ending in 2 to 4 letters or 1 to 3 digits, with an
    // optional closing bracket. matches() requires the whole string to fit.
    val regex =
        "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)\$"
    val pattern = Pattern.compile(regex)
    val matcher = pattern.matcher(this)
    return matcher.matches()
}

/**
 * Any exception thrown while building the File or checking it, such as a SecurityException, is
 * reported as false.
 */
fun String.hasFile(): Boolean = try {
    File(this).exists()
} catch (ex: Exception) {
    false
}

/**
 * Copies the file at this path into the common directory under a name not yet taken there,
 * and registers the copy with MediaStore. It works off the main thread, and completion is always
 * called on the UI thread with true and the new path, or with false and null.
 */
fun String.savePhoto(completion: (Boolean, String?) -> Unit) {
    doAsync {
        try {
            val app = QChatApplication.INSTANCE
            // savePath is called on the source path, so the source extension picks the target
            // name: "/x/a.JPG" gives ext "jpg" and a name of the form IMAGE_yyyyMMdd_HHmmss.jpg in
            // the common directory.
            val path = savePath()
            // Overwrite is set to true, though uniquePath already chose a name that did not exist
            // when it was checked.
            val file = File(this@savePhoto).copyTo(File(path), true)

            // Only jpg, gif, png and mp4 get a MediaStore row; any other extension is copied and
            // scanned without one.
            when (path.ext()) {
                "jpg", "gif", "png" -> {
                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.TITLE, file.name)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/${path.ext()}")
                    values.put(MediaStore.Images.Media.DATA, path)
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    app.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                }
                "mp4" -> {
                    val retriever = MediaMetadataRetriever()
                    // The finally block releases the retriever even if setDataSource throws; the
                    // exception then reaches the outer catch and completion gets false. The
                    // duration is the millisecond string, or null.
                    val duration = try {
                        retriever.setDataSource(path)
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    } finally {
                        retriever.release()
                    }

                    val values = ContentValues()
                    values.put(MediaStore.Images.Media.TITLE, file.name)
                    values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4")
                    values.put(MediaStore.Images.Media.DATA, path)
                    values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis())
                    values.put(MediaStore.Video.Media.DURATION, duration)

                    app.contentResolver.insert(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                }
            }

            // The scan broadcast names the whole common directory as a file URI, after any row has
            // been inserted.
            app.sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(app.getCommonDir())))

            uiThread { completion(true, path) }
        } catch (ex: Exception) {
            // A failure in the copy, the metadata read or the insert ends here, and the caller
            // gets no partial path.
            ex.printStackTrace()
            uiThread { completion(false, null) }
        }
    }
}

/**
 * Creates the common directory if needed and names the target after the receiver's extension. A
 * receiver without an extension yields a bare timestamp name with no extension, made unique by
 * uniquePath.
 */
fun String.savePath(): String {
    val dir = QChatApplication.INSTANCE.getCommonDir()
    if (!dir.exists()) {
        dir.mkdirs()
    }

    // run handles a non-null extension; the elvis branch covers the null case.
    return uniquePath(this.ext()?.run {
        dir.absolutePath + File.separator + saveNameForExt()
    } ?: dir.absolutePath + File.separator + System.currentTimeMillis().toTime("yyyyMMdd_HHmmss"))
}

/**
 * Appends _1, _2 and so on before the extension until a free name is found: if "x.jpg" exists it
 * tries "x_1.jpg", then "x_2.jpg". Each candidate is built from the original path, so suffixes
 * never pile up. Existence is checked only at call time.
 */
private fun uniquePath(path: String): String {
    var candidate = path
    var index = 1
    // The extension is taken from the file name alone, so a dot in a directory name is not read as
    // one.
    val ext = File(path).name.ext()
    while (File(candidate).exists()) {
        candidate = if (ext == null) "${path}_$index" else "${path.substring(0, path.length - ext.length - 1)}_$index.$ext"
        index++
    }
    return candidate
}

/**
 * The receiver is an extension without the dot. Images get an IMAGE_ prefix, mp4 gets VIDEO_, and
 * others get the timestamp alone. The time has one-second resolution, so two saves in the same
 * second rely on uniquePath to differ.
 */
fun String.saveNameForExt(): String {
    val timeInMillis = System.currentTimeMillis()
    return when (this) {
        "jpg", "gif", "png" -> {
            "IMAGE_${timeInMillis.toTime("yyyyMMdd_HHmmss")}.$this"
        }
        "mp4" -> {
            "VIDEO_${timeInMillis.toTime("yyyyMMdd_HHmmss")}.$this"
        }
        else -> {
            "${timeInMillis.toTime("yyyyMMdd_HHmmss")}.$this"
        }
    }
}

/**
 * A random UUID gives each call a distinct name in the temp directory; an empty ext leaves the
 * name without a dot.
 */
fun tempPathForExt(ext: String): String {
    val dir = QChatApplication.INSTANCE.getTempDir()
    if (!dir.exists()) {
        dir.mkdirs()
    }

    return if (ext.isEmpty()) {
        dir.absolutePath + File.separator + UUID.randomUUID()
    } else {
        dir.absolutePath + File.separator + UUID.randomUUID() + "." + ext
    }
}

/**
 * The receiver is used as the file name as is, with no uniqueness check, so the same name always
 * maps to the same path.
 */
fun String.tempPathForName(): String {
    val dir = QChatApplication.INSTANCE.getTempDir()
    if (!dir.exists()) {
        dir.mkdirs()
    }

    return dir.absolutePath + File.separator + this
}

/**
 * Returns the lowercased text after the last dot in the whole string. It returns null when there
 * is no dot, when the dot is at index 0 (".nomedia"), or when the dot is last ("a."). "Photo.JPG"
 * gives "jpg".
 */
fun String.ext(): String? {
    val lastIndex = this.lastIndexOf(".")
    return if (lastIndex <= 0 || this.length <= lastIndex + 1) {
        null
    } else {
        this.substring(lastIndex + 1).toLowerCase()
    }
}

/**
 * Returns the lowercased text after the last slash, e.g. "/a/B.png" gives "b.png". It returns null
 * when there is no slash, when the slash is only at index 0 ("/file"), or when it ends the string.
 */
fun String.fileId(): String? {
    val lastIndex = this.lastIndexOf("/")
    return if (lastIndex <= 0 || this.length <= lastIndex + 1) {
        null
    } else {
        this.substring(lastIndex + 1).toLowerCase()
    }
}

/**
 * Returns false only when the system service is not a ClipboardManager; the clip label is "Copy".
 */
fun String.copyToClipboard(): Boolean {
    val clipboard = QChatApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    if (clipboard != null) {
        clipboard.primaryClip = ClipData.newPlainText("Copy", this)
        return true
    }

    return false
}

/**
 * A new SimpleDateFormat is built on each call, using the default locale and time zone.
 */
fun Long.toTime(pattern: String): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}

/**
 * A message from another year shows year, month and day. A later month of this year shows month
 * and day. Another day of this month shows the yesterday label when it is exactly one day earlier,
 * else month and day, each with HH:mm. The same day shows the today label with HH:mm. With today
 * the 15th, 09:05 on the 14th gives "昨天 09:05".
 */
fun Long.toMessageTime(): String {
    val now = Calendar.getInstance()
    val calMsg = Calendar.getInstance()
    calMsg.timeInMillis = this

    val year = calMsg.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, so +1 gives 1 to 12 for both display and comparison.
    val month = calMsg.get(Calendar.MONTH) + 1
    val day = calMsg.get(Calendar.DAY_OF_MONTH)
    if (year != now.get(Calendar.YEAR)) {
        return "${year}年${month}月${day}日"
    }

    if (month != now.get(Calendar.MONTH) + 1) {
        return "${month}月${day}日"
    }

    val time = this.toTime("HH:mm")
    if (day != now.get(Calendar.DAY_OF_MONTH)) {
        // The day fields are compared only after year and month match.
        return if (day - now.get(Calendar.DAY_OF_MONTH) == -1) {
            "昨天 $time"
        } else {
            "${month}月${day}日 $time"
        }
    }

    return "今天 $time"
}

/**
 * Year, month and day are handled as in toMessageTime but without the clock time. On the same day,
 * a different hour field gives the hour difference with the hours-ago label. Otherwise a minute
 * difference above 5 gives the minutes-ago label, and anything else is "刚刚". With now at 14:20,
 * 14:10 gives "10分钟前", while 13:50 gives "1小时前" because only the hour fields are subtracted.
 */
fun Long.toMomentTime(): String {
    val now = Calendar.getInstance()
    val calMsg = Calendar.getInstance()
    calMsg.timeInMillis = this

    val year = calMsg.get(Calendar.YEAR)
    val month = calMsg.get(Calendar.MONTH) + 1
    val day = calMsg.get(Calendar.DAY_OF_MONTH)
    if (year != now.get(Calendar.YEAR)) {
        return "${year}年${month}月${day}日"
    }

    if (month != now.get(Calendar.MONTH) + 1) {
        return "${month}月${day}日"
    }

    if (day != now.get(Calendar.DAY_OF_MONTH)) {
        return if (day - now.get(Calendar.DAY_OF_MONTH) == -1) {
            "昨天"
        } else {
            "${month}月${day}日"
        }
    }

    val hour = calMsg.get(Calendar.HOUR_OF_DAY)
    val minute = calMsg.get(Calendar.MINUTE)
    if (hour != now.get(Calendar.HOUR_OF_DAY)) {
        return "${now.get(Calendar.HOUR_OF_DAY) - hour}小时前"
    }

    // Compares minute fields within the same hour; a gap of 5 or less falls through to "刚刚".
    if (now.get(Calendar.MINUTE) - minute > 5) {
        return "${now.get(Calendar.MINUTE) - minute}分钟前"
    }

    return "刚刚"
}

/**
 * Formats milliseconds as [H:]MM:SS, with the hour unpadded and shown only when at least 1. For
 * 3725000 ms, sec is 3725, so h is 1, m is 2, s is 5, giving "1:02:05"; 65000 gives "01:05".
 * Sub-second parts are truncated.
 */
fun Long.toDuration(): String {
    val sec = (this / 1000).toInt()
    val h = if (sec >= 3600) sec / 3600 else 0
    val m = if (sec - h * 3600 >= 60) (sec - h * 3600) / 60 else 0
    val s = sec - h * 3600 - m * 60

    val builder = StringBuilder()
    val hStr = if (h > 0) {
        h.toString()
    } else {
        ""
    }

    val mStr = if (m > 0) {
        if (m < 10) {
            "0$m"
        } else {
            m.toString()
        }
    } else {
        "00"
    }

    val sStr = if (s < 10) {
        "0$s"
    } else {
        s.toString()
    }

    if (h > 0) {
        builder.append(hStr).append(':')
    }

    builder.append(mStr).append(':').append(sStr)

    return builder.toString()
}

/**
 * Context.getDir creates the directory if needed, with the "app_" prefix Android adds to the name.
 */
fun Context.getDbDir(): File = this.getDir("db", Context.MODE_PRIVATE)

/**
 * Unlike getTempDir, this does not create the directory.
 */
fun Context.getAccountDir(id: String): File =
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        File(this.getExternalFilesDir(null), id)
    } else {
        File(this.filesDir, id)
    }

/**
 * The temp directory is created here, so callers can write into it at once.
 */
fun Context.getTempDir(): File {
    val dir = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        File(this.getExternalFilesDir(null), "Temp")
    } else {
        File(this.filesDir, "Temp")
    }

    if (!dir.exists()) {
        dir.mkdirs()
    }

    return dir
}

/**
 * When storage is mounted this is a "QChat" folder at the shared external root; it is not created
 * here, and savePath creates it.
 */
fun Context.getCommonDir(): File =
    if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
        File(Environment.getExternalStorageDirectory(), "QChat")
    } else {
        File(this.filesDir, "QChat")
    }

/**
 * The attributes are written back only when the mode differs, since reassigning them is what
 * applies the change to the window.
 */
fun Activity.setSoftInputMode(softInputMode: Int) {
    val attributes = window.attributes
    if (attributes.softInputMode != softInputMode) {
        attributes.softInputMode = softInputMode
        window.attributes = attributes
    }
}

/**
 * Replaces the container's content and adds the transaction to the back stack, so Back pops it
 * with the reverse animations. commitAllowingStateLoss does not throw after onSaveInstanceState,
 * but such a commit can be lost on restore.
 */
fun Fragment.show(activity: AppCompatActivity) {
    activity.supportFragmentManager.beginTransaction()
        .setCustomAnimations(
            R.anim.bottom_in,
            R.anim.bottom_out,
            R.anim.bottom_in,
            R.anim.bottom_out
        )
        .replace(R.id.fragment_container, this)
        .addToBackStack(null)
        .commitAllowingStateLoss()
}

/**
 * && binds tighter than ||, so type 2, or masked privacy together with privacy 1, opens the invite
 * screen. Type 3 opens account details only when id equals the current account's phone, and does
 * nothing otherwise. Every other type opens friend details. The type-3 branch requires context to
 * be an Activity.
 */
fun FriendModel.launch(context: Context, view: View? = null) {
    if (type == 2 || privacyManager.privacyStatus == PrivacyStatus.MASK && privacy == 1) {
        InviteDetailActivity.launch(context, id)
    } else if (type == 3) {
        val currentAccount = accountManager.currentAccount
        if (currentAccount != null && currentAccount.phone == id) {
            // When a view is given, it is passed with the shared-element name "image" for the
            // transition.
            if(view != null){
                AccountDetailsActivity.launch(
                    context as Activity,
                    Pair(view, "image")
                )
            } else {
                AccountDetailsActivity.launch(
                    context as Activity,
                    null
                )
            }
        }

    } else {
        FriendDetailActivity.jumpActivity(context, id)
    }
}

/**
 * Shows the dialog only when the fragment manager has no fragment under this tag, so repeated
 * calls with one tag add it once.
 */
fun DialogFragment.onlyShow(activity: FragmentActivity, tag: String) {
    val fragmentManager = activity.supportFragmentManager
    if (fragmentManager.findFragmentByTag(tag) == null) {
        this.show(fragmentManager, tag)
    }
}

/**
 * Always compresses as JPEG whatever the path's extension. Exceptions are printed and swallowed,
 * and by default the bitmap is recycled in finally, so it cannot be used afterwards unless recycle
 * is false.
 */
fun Bitmap.save(path: String, @IntRange(from = 0, to = 100) quality: Int = 100, recycle: Boolean = true) {
    try {
        FileOutputStream(path).use { fos ->
            this.compress(Bitmap.CompressFormat.JPEG, quality, fos)
        }
    } catch (ex: Exception) {
        ex.printStackTrace()
    } finally {
        if (recycle && !this.isRecycled) {
            this.recycle()
        }
    }
}

/**
 * The receiver is recycled, so callers must use only the returned bitmap. ScriptIntrinsicBlur
 * accepts radii above 0 and up to 25, and U8_4 matches the ARGB_8888 output.
 */
fun Bitmap.blur(context: Context, @FloatRange(from = 0.0, to = 25.0) radius: Float = 25f): Bitmap {
    val blurredBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    val renderScript = RenderScript.create(context)
    val input = Allocation.createFromBitmap(renderScript, this)
    val output = Allocation.createFromBitmap(renderScript, blurredBitmap)
    val script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript))

    script.setRadius(radius)
    script.setInput(input)
    script.forEach(output)

    // The blurred pixels are copied from the output allocation into the new bitmap before the
    // context is destroyed.
    output.copyTo(blurredBitmap)

    this.recycle()

    renderScript.destroy()

    return blurredBitmap
}

/**
 * SRC_IN keeps the drawable's alpha shape and replaces its colour with the given one.
 */
fun Drawable.tint(color: Int) {
    this.setColorFilter(color, PorterDuff.Mode.SRC_IN)
}

/**
 * Focus is requested before showSoftInput, and nothing is shown if the service is not an
 * InputMethodManager.
 */
fun EditText.showKeyboard() {
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    this.requestFocus()
    imm?.showSoftInput(this, 0)
}

/**
 * Returns false when the service is missing, when the hide call returns false, or when a
 * RuntimeException is thrown.
 */
fun EditText.hideKeyboard(): Boolean = try {
    val imm = this.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    this.clearFocus()
    imm?.hideSoftInputFromWindow(this.windowToken, 0) ?: false
} catch (ex: RuntimeException) {
    false
}

/**
 * The view must already have a size, since createBitmap throws for a zero width or height.
 */
fun View.getBitmap(): Bitmap {
    val bmp = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    this.draw(canvas)
    canvas.save()
    return bmp
}

/**
 * Does nothing while layoutParams is null; reassigning the params is what makes the view lay
 * itself out again.
 */
fun View.setHeight(value: Int) {
    val params = this.layoutParams
    if (params != null) {
        params.height = value
        this.layoutParams = params
    }
}

fun View.setWidth(value: Int) {
    val params = this.layoutParams
    if (params != null) {
        params.width = value
        this.layoutParams = params
    }
}

fun View.resize(width: Int, height: Int) {
    val params = this.layoutParams
    if (params != null) {
        params.width = width
        params.height = height
        this.layoutParams = params
    }
}

/**
 * 获取首字母，汉字取拼音首字母
 */
fun String.getFirstLetter(): String {
    // A blank string gives a single space. Only the first character counts: a Hanzi gives the
    // first letter of its first pinyin reading, e.g. '张' gives "zhang1" and so "z", and any other
    // character is returned unchanged.
    if (this.isNotBlank()) {
        val chars = this.toCharArray()
        val pinyins = PinyinHelper.toHanyuPinyinStringArray(chars[0])
        return if (pinyins != null && pinyins.isNotEmpty()) {
            pinyins[0][0].toString()
        } else {
            chars[0].toString()
        }
    }

    return " "
}

/**
 * Uses the yellow colour resource as the default highlight.
 */
fun TextView.textRender(textToRender: String?, text: String?) {
    this.textRender(textToRender, text, ContextCompat.getColor(this.context, R.color.yellow))
}

/**
 * 高亮显示 text 中第一次出现的 textToRender
 */
fun TextView.textRender(textToRender: String?, text: String?, color: Int) {
    // Null or empty text leaves the TextView's current text unchanged.
    if (text.isNullOrEmpty()) {
        return
    }

    if (textToRender.isNullOrEmpty()) {
        this.text = text
        return
    }

    // The search is case-sensitive and finds only the first occurrence; the !! operators follow
    // the null checks above.
    val start = text!!.indexOf(textToRender!!)
    if (start < 0) {
        this.text = text
    } else {
        val spannable = SpannableString(text)
        // The exclusive-exclusive flags keep text inserted at either edge outside the highlight.
        spannable.setSpan(BackgroundColorSpan(color), start, start + textToRender.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        this.text = spannable
    }
}

fun ImageView.loadImage(data: String?) {
    // The extension is compared ignoring case, and null data never counts as a gif.
    if ("gif".equals(data?.ext(), true)) {
        GlideApp.with(this.context)
            .asGif()
            .load(data)
            .placeholder(R.color.black)
            .into(this)
    } else {
        GlideApp.with(this.context)
            .load(data)
            .placeholder(R.color.black)
            .into(this)
    }
}

fun ImageView.loadImage(data: String?, listener: RequestListener<Drawable>) {
    GlideApp.with(this.context)
        .load(data)
        .placeholder(R.color.black)
        .listener(listener)
        .into(this)
}

fun ImageView.loadGif(data: String?) {
    GlideApp.with(this.context)
        .asGif()
        .load(data)
        .placeholder(R.color.black)
        .into(this)
}

/**
 * Glide decodes at the requested size, and no placeholder is shown.
 */
fun ImageView.loadImage(data: String?, w: Int, h: Int) {
    GlideApp.with(this.context)
        .load(data)
        .override(w, h)
        .into(this)
}

/**
 * A null bitmap does nothing, and NONE shows the bitmap directly. Other filters run on a
 * background thread, and the result is set on the UI thread through Anko's weak reference to this
 * ImageView.
 */
fun ImageView.loadImageWithFilter(bitmap: Bitmap?, type: ImageFilterType) {
    if (bitmap == null) {
        return
    }

    if (type == ImageFilterType.NONE) {
        this.setImageBitmap(bitmap)
    } else {
        doAsync {
            val gpuImage = GPUImage(this@loadImageWithFilter.context)
            gpuImage.setFilter(type.getFilter())
            gpuImage.setImage(bitmap)
            val filtered = gpuImage.bitmapWithFilterApplied
            uiThread { it.setImageBitmap(filtered) }
        }
    }
}

fun ImageView.loadForGrid(data: String?) {
    // Requests a square of screen width divided by 3.6, e.g. 1080 px gives 300.
    val size = (DeviceUtils.width / 3.6).toInt()
    this.loadImage(data, size, size)
}

fun ImageView.loadForAvatar(data: String?, @DrawableRes res: Int = R.color.yellow) {
    // Screen width divided by 4.6, truncated: 1080 px gives 234.
    val size = (DeviceUtils.width / 4.6).toInt()
    GlideApp.with(this.context)
        .load(data)
        .placeholder(res)
        .override(size, size)
        .into(this)
}

fun ImageView.loadForLargeAvatar(data: String?, @DrawableRes res: Int = R.color.yellow) {
    // Requests a full-screen-width square.
    val size = DeviceUtils.width
    GlideApp.with(this.context)
        .load(data)
        .placeholder(res)
        .override(size, size)
        .into(this)
}

/**
 * Downloads to a file with submit() instead of into a target, so the request is not bound to the
 * view.
 */
fun SubsamplingScaleImageView.downloadAndSetImage(data: String?) {
    GlideApp.with(this.context)
        .asFile()
        .load(data)
        .listener(object : RequestListener<File> {
            override fun onResourceReady(
                resource: File?,
                model: Any?,
                target: Target<File>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // A submitted request reports on Glide's own thread: the view is set on its main thread.
                this@downloadAndSetImage.post { this@downloadAndSetImage.setImage(ImageSource.uri(Uri.fromFile(resource))) }
                // Returning true marks the result as handled by this listener.
                return true
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<File>?,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }
        })
        .submit()
}

/**
 * Expects a local file path, and null or empty data is ignored.
 */
fun SubsamplingScaleImageView.loadBigImage(data: String?) {
    if (!TextUtils.isEmpty(data)) {
        this.setImage(ImageSource.uri(Uri.fromFile(File(data))))
    }
}

fun Activity.setStatusBarColor(color: Int) {
    // Clearing the translucent flag and enabling bar-background drawing lets the statusBarColor
    // set next take effect.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = color
}

/**
 * 水平滑动监听，左滑回调 -1，右滑回调 1
 */
fun View.setSlideListener(offset: Float, block: (Int) -> Unit) {
    // A swipe counts only when the horizontal distance is at least twice the vertical and above
    // offset. Down at (100,100) and up at (20,120) gives dx 80 and dy 20, so it is a left swipe
    // and sends -1.
    var touchX = 0f
    var touchY = 0f

    this.setOnTouchListener { _, event ->
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchX = event.x
                touchY = event.y
            }

            MotionEvent.ACTION_UP -> {
                if (Math.abs(touchX - event.x) >= Math.abs(touchY - event.y) * 2) {
                    if (touchX - event.x > 0 && Math.abs(touchX - event.x) > offset) {
                        block(-1)
                    } else if (touchX - event.x < 0 && Math.abs(touchX - event.x) > offset) {
                        block(1)
                    }
                }
            }
        }

        // Every event is consumed, so the view's own click handling never runs.
        true
    }
}

/**
 * The listener removes itself, reports, then re-adds itself on the next decor-view post, so it
 * stays active for the activity's life. A null block registers nothing.
 */
fun Activity.setOnKeyBoardVisibleChangedListener(block: ((Int, Int) -> Unit)?) {
    if (block == null) {
        return
    }

    window.decorView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removing it first keeps layout changes caused by block from re-entering this
            // callback.
            this@setOnKeyBoardVisibleChangedListener.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val keyboardHeight = this@setOnKeyBoardVisibleChangedListener.getKeyboardHeight()
            if (keyboardHeight != 0) {
                block(View.VISIBLE, keyboardHeight)
            } else {
                block(View.INVISIBLE, 0)
            }

            // 本次布局完成后再重新监听
            this@setOnKeyBoardVisibleChangedListener.window.decorView.post {
                this@setOnKeyBoardVisibleChangedListener.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(this)
            }
        }
    })
}

/**
 * Decor-view height minus the visible frame's bottom minus the soft-button bar height: decor 2340,
 * bottom 1400 and bar 0 give 940.
 */
fun Activity.getKeyboardHeight(): Int {
    val height = window.decorView.height
    val rect = Rect()
    window.decorView.getWindowVisibleDisplayFrame(rect)
    return height - rect.bottom - this.getSoftButtonsBarHeight()
}

fun Activity.isKeyBoardShow(): Boolean = this.getKeyboardHeight() != 0

/**
 * 虚拟导航栏高度
 */
fun Activity.getSoftButtonsBarHeight(): Int {
    // getMetrics excludes the navigation bar and getRealMetrics includes it, so their positive
    // difference is the bar's height.
    val metrics = DisplayMetrics()
    windowManager.defaultDisplay.getMetrics(metrics)
    val usableHeight = metrics.heightPixels
    windowManager.defaultDisplay.getRealMetrics(metrics)
    val realHeight = metrics.heightPixels
    return if (realHeight > usableHeight) {
        realHeight - usableHeight
    } else {
        0
    }
}

/**
 * The support library 28 Fragment lacks requireView(); the fragments call it once their view exists.
 */
fun Fragment.requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view yet")
