/*
 * Shows a preview panel for the first link found in text typed into a chat box. post() extracts
 * the first link and passes it to a background looper thread; the thread waits one second, then
 * asks the API to describe the link. A successful result is shown and stored in the view's tag;
 * otherwise the panel is hidden. lastLink and tag are the shared state: lastLink holds the link
 * last handed to the API, and tag holds the model on display. Before sending, call onSend() to
 * cancel pending work and check that the preview still matches the text, then call send(). Call
 * release() to end the thread.
 */
package com.velrito.qchat.chat

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.makeramen.roundedimageview.RoundedImageView
import com.velrito.qchat.R
import com.velrito.qchat.chat.model.DescribeURLModel
import com.velrito.qchat.chat.model.SessionModel
import com.velrito.qchat.common.getLinks
import com.velrito.qchat.common.loadImage
import com.velrito.qchat.manager.account.messageManager
import com.velrito.qchat.network.http.ApiHelper
import com.velrito.qchat.network.http.ApiResult
import com.velrito.qchat.network.http.parseLink
import io.reactivex.disposables.CompositeDisposable

class LinkParseView : ConstraintLayout {
    /**
     * Started in the constructor, so every instance owns a running looper thread until release()
     * quits it.
     */
    private var urlParser: UrlParser? = null
    /**
     * Set only when the delayed parse actually begins, not when post() queues it. It is cleared by
     * dismissLinkParserResult().
     */
    internal var lastLink = ""

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.view_link_parser, this)
        urlParser = UrlParser()
        urlParser!!.start()
        findViewById<ImageView>(R.id.layout_link_parse_close).setOnClickListener {
            dismissLinkParserResult()
        }
    }

    fun release() {
        urlParser?.quit()
    }

    fun post(url: String) {
        val links = url.getLinks()
        // Only the first link counts: for "see a.com and b.com" only a.com is parsed. If a.com
        // already equals lastLink, nothing is queued and the current preview stays.
        if (links.isNotEmpty() && lastLink != links[0]) {
            urlParser?.post(links[0])
            // Clearing the tag makes onSend() return false until the new link's result arrives.
            this.tag = null
        } else if (links.isEmpty()) {
            dismissLinkParserResult()
        }
    }

    fun send(content: String, session: SessionModel) {
        // Assumes the tag holds a DescribeURLModel, which onSend() returning true guarantees.
        messageManager.send(
                this.tag as DescribeURLModel,
                content,
                session)
        dismissLinkParserResult()
    }

    fun onSend(content: String): Boolean {
        // Dropping the queued parse and cancelling in-flight requests keeps a preview from
        // appearing after the message has been sent.
        urlParser?.clearMessageQueue()
        parserDisposable.clear()
        val links = content.getLinks()
        // Example: the tag's model has link a.com. Content "go a.com" returns true, while "go
        // b.com" or text with no link returns false.
        if (this.tag == null ||
                this.tag is DescribeURLModel == false ||
                links.isEmpty() ||
                (this.tag as DescribeURLModel).link != links[0]) {
            return false
        }
        return true
    }

    /**
     * Holds in-flight parse requests so that onSend() and quit() can cancel them.
     */
    private val parserDisposable = CompositeDisposable()

    /**
     * Background looper thread that parses a posted link after a one second delay.
     */
    inner class UrlParser : Thread(), Handler.Callback {

        val MSG_WHAT_PARSE_URL = 0
        // Created in run() on this thread, so messages are handled off the main thread.
        private lateinit var handler: Handler

        fun post(url: String) {
            // Removing the queued message first means that within any one-second pause only the
            // newest link is parsed.
            clearMessageQueue()
            val msg = Message.obtain()
            msg.what = MSG_WHAT_PARSE_URL
            msg.obj = url
            handler.sendMessageDelayed(msg, 1000)
        }

        fun quit() {
            // Pending messages and requests are dropped before quitSafely(), which ends
            // Looper.loop() and lets run() return.
            handler.removeCallbacksAndMessages(null)
            parserDisposable.clear()
            handler.looper.quitSafely()
        }

        override fun run() {
            super.run()
            // prepare() must run before myLooper() can return this thread's looper for the
            // handler.
            Looper.prepare()
            handler = Handler(Looper.myLooper(), this)
            Looper.loop()
        }

        fun clearMessageQueue() {
            handler.removeMessages(MSG_WHAT_PARSE_URL)
        }

        override fun handleMessage(msg: Message?): Boolean {
            msg?.run {
                if (msg.what == MSG_WHAT_PARSE_URL) {
                    val link = msg.obj as String
                    // Recording the link before the request lets the callback spot a result for a
                    // link that has since been replaced.
                    lastLink = link
                    parserDisposable.add(ApiHelper.INSTANCE.parseLink(link, { apiResult, describeURLModel, errorCode ->
                        // A result for a link that has since been replaced is ignored.
                        if (link != lastLink) return@parseLink
                        if (apiResult == ApiResult.SUCCESSFUL && describeURLModel != null) {
                            // The model is stamped with the link it was parsed for so onSend() can
                            // compare it with the link in the outgoing text.
                            describeURLModel.link = link
                            showLinkParseResult(describeURLModel)
                        } else {
                            dismissLinkParserResult()
                        }
                    }))
                } else {
                    // Any other message kind hides the panel.
                    dismissLinkParserResult()
                }
            }
            // Returning false lets the Handler's own handleMessage() run after this callback.
            return false
        }
    }

    /**
     * Resetting lastLink means a later post of the same link is parsed again rather than skipped.
     */
    internal fun dismissLinkParserResult() {
        this.visibility = View.GONE
        this.tag = null
        lastLink = ""
    }

    internal fun showLinkParseResult(describeUrlModel: DescribeURLModel) {
        this.visibility = View.VISIBLE
        // send() and onSend() read the model from here.
        this.tag = describeUrlModel
        findViewById<RoundedImageView>(R.id.web_icon).loadImage(describeUrlModel.favicon)
        findViewById<TextView>(R.id.web_title).text = describeUrlModel.title
        findViewById<TextView>(R.id.web_content).text = describeUrlModel.content
    }
}
