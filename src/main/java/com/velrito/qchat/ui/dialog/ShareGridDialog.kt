/*
 * An abstract bottom-sheet dialog that shows share targets in a four-column grid; subclasses
 * supply the items and handle taps. onCreate takes the share id and registers the dialog with
 * ShareSubject, and onDestroy unregisters it. onCreateView inflates the layout, sends cancel and
 * background taps to close(), copies getShareList() into list and fills the adapter from that
 * copy. Closing only starts the layout's stop animation. The dialog is dismissed when that
 * animation reports its end, so cancel, background and back all leave the same way.
 */
package com.velrito.qchat.ui.dialog

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.velrito.qchat.R
import com.velrito.qchat.account.model.ShareGridModel
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.widget.BottomAnimatorLayout
import com.velrito.qchat.ui.adapter.ShareVoiceimgAdapter
import com.velrito.thirdparty.share.IShareObserver
import com.velrito.thirdparty.share.ShareSubject

import io.reactivex.disposables.Disposable

abstract class ShareGridDialog : BaseDialogFragment(), IShareObserver {

    protected lateinit var bottomAnimatorLayout: BottomAnimatorLayout

    protected lateinit var adapter: ShareVoiceimgAdapter

    protected var shareId: String? = null
    protected lateinit var type: String
    protected lateinit var list: List<ShareGridModel>
    protected var titleContent: String? = null
    protected var content: String? = null
    protected var url: String? = null
    protected var imageResId = R.mipmap.ic_launcher
    protected var imagePath: String? = null
    protected var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state is read first, so a rebuilt dialog keeps its id; on first creation the id
        // comes from the arguments. Either source may yield null.
        shareId = if (savedInstanceState != null) savedInstanceState.getString(KEY_SHARE) else arguments?.getString(KEY_SHARE)
        // Paired with the unregister call in onDestroy; between the two calls this dialog receives
        // shareCallback.
        ShareSubject.getInstance().registerDataSetObserver(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written under the same key the arguments use, so onCreate reads it back the same way on
        // restore.
        outState.putString(KEY_SHARE, shareId)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.also {
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
        ShareSubject.getInstance().unregisterDataSetObserver(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_share_voice_image, container, false)
        bottomAnimatorLayout = view.findViewById(R.id.container)
        view.findViewById<View>(R.id.tvCancel).setOnClickListener { close() }
        view.findViewById<View>(R.id.center_space).setOnClickListener { close() }
        bottomAnimatorLayout.setListener(object : BottomAnimatorLayout.Listener {
            override fun onStopAnimationEnd() {
                dismiss()
            }
        })

        // Must run before initRecyclerView, because the adapter is filled from list. It runs after
        // onCreate, so subclass state restored there is ready when getShareList is called.
        initData()
        initRecyclerView(view)

        return view
    }

    private fun initData() {
        // Wrapping the result in a new ArrayList keeps the grid's list apart from the one the
        // subclass returned.
        list = ArrayList(getShareList())
    }

    protected abstract fun getShareList(): List<ShareGridModel>

    private var disposable: Disposable? = null
    override fun onDestroyView() {
        disposable?.also {
            if (!it.isDisposed) {
                it.dispose()
                disposable = null
            }
        }
        super.onDestroyView()
    }

    private fun initRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        // Four cells per row. activity!! throws if the fragment has no activity.
        recyclerView.layoutManager = GridLayoutManager(activity!!, 4)
        adapter = ShareVoiceimgAdapter(object : OnItemClickListener() {
            override fun onClick(view: View, position: Int) {
                onAdapterClick(view, position)
            }
        })

        adapter.addAll(list)
        recyclerView.adapter = adapter
    }

    protected abstract fun onAdapterClick(view: View, position: Int)

    protected fun close() {
        // This does not dismiss the dialog; dismiss() runs from onStopAnimationEnd once the exit
        // animation finishes.
        bottomAnimatorLayout.stop()
    }

    override fun onBackPressed(): Boolean {
        close()
        // Returning true marks the back press as handled, so the dialog leaves through the
        // animated close path.
        return true
    }

    companion object {
        const val SHARE_TYPE_VOICE_IMG = 0
        const val SHARE_TYPE_CIRCLE_MOMENT = 1
        const val SHARE_TYPE_VISITING_CARD = 2
        /**
         * Key used for the share id both in the arguments bundle and in saved instance state.
         */
        const val KEY_SHARE = "shareId"
    }
}
