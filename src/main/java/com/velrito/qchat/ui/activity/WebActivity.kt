/*
 * Shows a web page in an in-app WebView with a title bar, a progress bar and a close button.
 * jump() passes the URL as an extra and sets FLAG_ACTIVITY_NEW_TASK so that a context which is not
 * an activity can start it. onCreate reads the URL in initParams before initWeb loads it. The
 * chrome client keeps the title and progress bar in step with loading, and the view client resets
 * progress and shows the close button only while there is page history. Back and the title bar's
 * left button step back through that history before leaving.
 */
package com.velrito.qchat.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.component.TitleBar
import kotlinx.android.synthetic.main.activity_web.*

class WebActivity : AppCompatActivity(), View.OnClickListener, TitleBar.OnTitleButtonClickListener {

    // Assigned in initParams; because it is lateinit, reading it earlier throws.
    lateinit var url: String

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.close -> finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        close.setOnClickListener(this)
        title_bar.setOnTitleButtonClickListener(this)
        // Must run before initWeb, which loads url.
        initParams()
        initWeb()
    }

    private fun initWeb() {
        // The title view is found by an id from the com.velrito.push R class and limited to one
        // centred line of about ten ems ending in an ellipsis, so long page titles cannot stretch
        // the bar.
        val titleView = title_bar.findViewById<TextView>(com.velrito.push.R.id.title)
        titleView.gravity = Gravity.CENTER
        titleView.maxLines = 1
        titleView.maxEms = 10
        titleView.ellipsize = TextUtils.TruncateAt.END
        web.settings.javaScriptEnabled = true
        web.settings.javaScriptCanOpenWindowsAutomatically = true
        web.settings.setSupportZoom(true)
        web.settings.builtInZoomControls = true
        web.settings.useWideViewPort = true
        web.settings.allowFileAccess = true
        web.settings.loadsImagesAutomatically = true
        web.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN // 适应内容大小屏幕
        web.settings.loadWithOverviewMode = true
        web.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        web.webChromeClient = object: WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // The title is refreshed on every progress tick, and an empty string is used when
                // the view is null.
                title_bar.setTitle(view?.title ?: "")
                // At 100 the bar is set to 0, so a finished load leaves the bar empty instead of
                // full.
                progress.progress = if (newProgress == 100) 0 else newProgress
            }
        }
        web.webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress.progress = 0
                // The close icon is refreshed on page start, page finish and error, since each of
                // these can change whether history exists.
                processCloseIcon()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                processCloseIcon()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                processCloseIcon()
            }
        }
        web.loadUrl(url)
    }

    override fun onBackPressed() {
        // Back walks through the page history first, and only leaves the screen once there is
        // nothing left to go back to.
        if (web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    private fun processCloseIcon() {
        close.visibility = if (web.canGoBack()) View.VISIBLE else View.GONE
    }

    private fun initParams() {
        url = intent.getStringExtra(EXTRA_WEB_URL)
    }

    // Works like back, but calls finish directly instead of the default back handling.
    override fun onTitleLeftClick(v: View) {
        if (web.canGoBack()) {
            web.goBack()
        } else {
            finish()
        }
    }

    // Only delegates to the interface's default implementation and adds nothing of its own.
    override fun onTitleRightClick(v: View) {
        super.onTitleRightClick(v)
    }

    override fun onTitleOverflowClick(v: View) {
        super.onTitleOverflowClick(v)
    }

    companion object {
        private const val EXTRA_WEB_URL = "extra_web_url"

        fun jump(context: Context, url: String) {
            val intent = Intent(context, WebActivity::class.java)
            intent.putExtra(EXTRA_WEB_URL, url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

}
