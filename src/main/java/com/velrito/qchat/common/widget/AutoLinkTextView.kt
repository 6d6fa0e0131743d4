/*
 * Shows text whose URLSpans become clickable links that open the dialer, a mail app or an in-app
 * web page. Each constructor installs a text watcher that calls setSpanClick whenever the text's
 * characters change. setSpanClick adds a ClickableSpan over the range of each URLSpan and sets the
 * result back as the text. onTouchEvent finds the clickable span under the finger. A down on a
 * link is consumed, and a lift within 500 ms clicks it; a longer press is swallowed without a
 * click.
 */
package com.velrito.qchat.common.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.AppCompatTextView
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.velrito.qchat.common.impl.SimpleTextWatcher
import com.velrito.qchat.ui.activity.WebActivity

class AutoLinkTextView : AppCompatTextView {
    /**
     * Time of the last ACTION_DOWN in milliseconds; the up or cancel branch compares against it to
     * tell a tap from a long press.
     */
    private var downTime: Long = 0

    /**
     * All three constructors install the same watcher; only the super call differs.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        addTextChangedListener(object : SimpleTextWatcher() {
            var content: CharSequence? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                content = s
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The comparison is on strings, so spans are ignored. When setSpanClick sets the
                // text back with the same characters, this check is false and the watcher does not
                // run again.
                if (s.toString() != content.toString()) {
                    setSpanClick(this@AutoLinkTextView.text)
                }
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addTextChangedListener(object : SimpleTextWatcher() {
            var content: CharSequence? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                content = s
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() != content.toString()) {
                    setSpanClick(this@AutoLinkTextView.text)
                }
            }
        })
    }

    constructor(context: Context) : super(context) {
        addTextChangedListener(object : SimpleTextWatcher() {
            var content: CharSequence? = null
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                content = s
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString() != content.toString()) {
                    setSpanClick(this@AutoLinkTextView.text)
                }
            }
        })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downTime = System.currentTimeMillis()
                // A SpannableString copy of the text is made so its spans can be queried at an
                // offset.
                val spannable = SpannableString(this.text)
                // Spans are looked up at the character under the touch point.
                val offset = getOffsetForPosition(event.x, event.y)
                val links = spannable.getSpans(offset, offset, ClickableSpan::class.java)
                if (links.isNotEmpty()) {
                    // super still sees the down so the base view tracks the gesture, but true is
                    // returned whatever it answers, so the matching up also arrives here.
                    super.onTouchEvent(event)
                    return true
                } else {
                    return super.onTouchEvent(event)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // For example, a down at 1000 ms and an up at 1300 ms gives 300, which counts as a
                // tap; an up at 1600 ms gives 600, which goes to the long-press branch.
                if (System.currentTimeMillis() - downTime < 500) {
                    val spannable = SpannableString(this.text)
                    val offset = getOffsetForPosition(event.x, event.y)
                    val links = spannable.getSpans(offset, offset, ClickableSpan::class.java)
                    if (links.isNotEmpty()) {
                        // Only a lift clicks, not a cancelled gesture. The added span is clicked
                        // rather than the URLSpan it covers, so the dialer, mail and in-app web
                        // handling apply.
                        if (event.action == MotionEvent.ACTION_UP) (links.firstOrNull { it !is URLSpan } ?: links[0]).onClick(this)
                        return true
                    } else {
                        // No link under the finger, so ordinary TextView handling applies.
                        return super.onTouchEvent(event)
                    }
                } else {
                    // long press: consume without clicking
                    return true
                }
            }

            else -> return super.onTouchEvent(event)
        }
    }

    /**
     * Leaves the URLSpan in place and adds a ClickableSpan over the same start, end and flags; the
     * touch handler prefers this added span when both cover the touched offset.
     */
    private fun setLinkClickable(clickableHtmlBuilder: SpannableStringBuilder, urlSpan: URLSpan) {

        val start = clickableHtmlBuilder.getSpanStart(urlSpan)
        val end = clickableHtmlBuilder.getSpanEnd(urlSpan)
        val flags = clickableHtmlBuilder.getSpanFlags(urlSpan)
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                val url = urlSpan.url
                // The target is chosen by URL prefix: "tel:" opens the dialer, "mailto:" opens a
                // send intent, and anything else, including http links, goes to WebActivity.jump.
                if (url.startsWith("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the view's context is
                    // not an Activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } else if (url.startsWith("mailto:")) {
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                } else {
                    WebActivity.jump(context, url)
                }
            }
        }
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags)
    }

    /**
     * Works on a SpannableStringBuilder copy because spans can be added to it. Setting the copy
     * back as the text fires the watcher once more, which stops because the characters are
     * unchanged.
     */
    private fun setSpanClick(text: CharSequence) {
        val strBuilder = SpannableStringBuilder(text)
        //设置链接可点击
        val length = text.length
        // Empty text yields no spans, but the text is still set again.
        val urls = strBuilder.getSpans(0, length, URLSpan::class.java)
        for (uri in urls) {
            setLinkClickable(strBuilder, uri)
        }
        this.text = strBuilder
    }

}
