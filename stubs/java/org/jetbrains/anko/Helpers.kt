/*
 * Stand-in for the unserved Anko library (org.jetbrains.anko, anko-commons): only the small helpers
 * this app calls (runOnUiThread, dip, sp, find, toast, email, sendSMS). Each does the real thing
 * with the platform API: main-Looper posts, DisplayMetrics conversion, findViewById, a Toast, and
 * the standard mail and SMS Intents.
 */
package org.jetbrains.anko

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.widget.Toast

/** Runs f now when called on the main thread, otherwise posts it to the main Looper. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        f()
    } else {
        Handler(Looper.getMainLooper()).post { f() }
    }
}

/** Converts dp to whole pixels with this context's display metrics. */
fun Context.dip(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

fun View.dip(value: Int): Int = context.dip(value)

/** Converts sp to whole pixels with this context's display metrics and font scale. */
fun Context.sp(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, value.toFloat(), resources.displayMetrics).toInt()

/** findViewById with a cast; the view must exist, otherwise the cast throws. */
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

inline fun <reified T : View> Activity.find(id: Int): T = findViewById<View>(id) as T

fun Context.toast(message: CharSequence) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
}

/** Opens a mail app on a new mail; false when no app handles mailto. */
fun Context.email(email: String, subject: String = "", text: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
    intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
    if (subject.isNotEmpty()) intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    if (text.isNotEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text)
    return startSafely(intent)
}

/** Opens the SMS app on a message to number with text filled in; false when none handles it. */
fun Context.sendSMS(number: String, text: String = ""): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("sms:$number"))
    intent.putExtra("sms_body", text)
    return startSafely(intent)
}

private fun Context.startSafely(intent: Intent): Boolean {
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    return try {
        startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}
