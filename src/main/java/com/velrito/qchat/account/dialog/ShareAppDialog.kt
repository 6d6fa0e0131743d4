/*
 * Shows a bottom sheet of four third-party share targets and shares a fixed invitation text to the
 * one tapped. The fragment registers itself with the ShareSubject singleton from onCreate until
 * onDestroy, so share results reach shareCallback, which closes the sheet. onCreateView builds the
 * row list in initData before initRecyclerView hands it to the adapter; swapping those two calls
 * would read the uninitialized list. Closing always runs the stop animation first and dismisses
 * the sheet when it ends.
 */
package com.velrito.qchat.account.dialog

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.velrito.qchat.R
import com.velrito.qchat.account.adapter.ShareAppAdapter
import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.widget.BottomAnimatorLayout
import com.velrito.qchat.share.ShareFactory
import com.velrito.thirdparty.share.IShareObserver
import com.velrito.thirdparty.share.ShareSubject

class ShareAppDialog : BaseDialogFragment(), IShareObserver {

    private var titleLogo = intArrayOf(
            R.mipmap.ic_logo_wx_im,
            R.mipmap.ic_logo_wx_time_line,
            R.mipmap.ic_logo_wb,
            R.mipmap.ic_logo_qq
    )
    /**
     * Type codes passed to ShareFactory, aligned by index with titleLogo and the share_app_title
     * strings.
     */
    private val titleType = intArrayOf(
            1,
            2,
            3,
            0
    )

    private lateinit var adapter: ShareAppAdapter
    private lateinit var bottomAnimatorLayout: BottomAnimatorLayout
    private lateinit var onListener: OnListener

    private lateinit var title: Array<String>

    private lateinit var list: MutableList<ShareGridModel>

    fun init(activity: Activity, onListener: OnListener) {
        mOwnerActivity = activity
        this.onListener = onListener
    }

    companion object {
        fun newInstance(): ShareAppDialog {
            val fragment = ShareAppDialog()
            val bundle = Bundle()
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy, so the singleton stops holding this fragment
        // once it is destroyed.
        ShareSubject.getInstance().registerDataSetObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        ShareSubject.getInstance().unregisterDataSetObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_share_app, container, false)

        bottomAnimatorLayout = view.findViewById(R.id.container)

        view.findViewById<View>(R.id.tv_done).setOnClickListener { close() }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { close() }

        bottomAnimatorLayout.setListener(object : BottomAnimatorLayout.Listener {
            override fun onStopAnimationEnd() {
                dismiss()
            }
        })

        initData()
        initRecyclerView(view)

        return view
    }

    private fun initData() {
        title = resources.getStringArray(R.array.share_app_title)
        list = ArrayList()
        // The share_app_title array may hold at most four entries, matching titleLogo and
        // titleType, or the indexing throws.
        for (i in 0..(title.size - 1)) {
            list.add(ShareGridModel(title[i], titleLogo[i], titleType[i]))
        }
    }

    private fun initRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        // Requires an attached activity, or the !! throws.
        val context = this.activity!!
        recyclerView.layoutManager = LinearLayoutManager(context)
        val onItemClickListener = object : OnItemClickListener() {
            override fun onClick(view: View, position: Int) {
                val titleType = adapter.getItem(position).titleType
                // The row's type code picks the target; for example, the first row has type 1.
                // Tapping does not close the sheet; closing follows in shareCallback when a result
                // is reported.
                val factory = ShareFactory(activity!!, titleType)
                factory.shareText("Hi，诚邀您成为我的好友哦")
            }
        }
        adapter = ShareAppAdapter(onItemClickListener)
        adapter.addAll(list)
        recyclerView.adapter = adapter
    }

    /**
     * Starts the exit animation only; dismiss runs from onStopAnimationEnd.
     */
    private fun close() {
        bottomAnimatorLayout.stop()
    }

    /**
     * Consumes back so the sheet leaves through the animation.
     */
    override fun onBackPressed(): Boolean {
        close()
        return true
    }

    override fun shareCallback(code: Int, codeStr: String?) {
        close()
    }

    interface OnListener {
        fun onListener(code: Int, codeStr: String?)
    }

}
