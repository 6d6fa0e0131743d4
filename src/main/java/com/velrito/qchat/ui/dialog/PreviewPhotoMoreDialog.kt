/*
 * A bottom sheet that offers one save action for previewed media, labelled for a picture or, when
 * init is told the media is a video, for a video. init must run before the view is built, because
 * onCreateView fills the list from the strings field, and onViewCreated sets the title from
 * titleContent. Every way out, whether the top space, cancel, back or tapping an item, calls
 * bottomAnimatorLayout.stop(). The fragment is dismissed only when that stop animation reports its
 * end, so the sheet slides out before it is removed.
 */
package com.velrito.qchat.ui.dialog

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velrito.qchat.R
import com.velrito.qchat.common.requireView
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.widget.BottomAnimatorLayout

class PreviewPhotoMoreDialog : BaseDialogFragment() {
    private lateinit var bottomAnimatorLayout: BottomAnimatorLayout
    private lateinit var adapter: PreviewPhotoMoreAdapter
    /**
     * Holds the rows the adapter shows. init replaces it, and titleContent, when isVideo is true.
     */
    private var strings = arrayOf("保存图片")
    private var titleContent = "保存图片"
    /**
     * Stays null if init was never called; tapping an item then only closes the sheet.
     */
    private var onclick: (() -> Unit)? = null
    /**
     * Must be called before the dialog is shown; the stored onclick is invoked when an item is
     * tapped, and the dialog then closes.
     */
    fun init(
        activity: Activity,
        isVideo: Boolean, onclick: () -> Unit
    ) {
        mOwnerActivity = activity
        if (isVideo) {
            strings = arrayOf("保存视频")
            titleContent = "保存视频"
        }
        this.onclick = onclick
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_preview_photo_more, container, false)
        bottomAnimatorLayout = view.findViewById(R.id.container)
        view.findViewById<View>(R.id.view_top_space).setOnClickListener {
            bottomAnimatorLayout.stop()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            bottomAnimatorLayout.stop()
        }

        // dismiss is deferred to onStopAnimationEnd, so every close path goes through the
        // animation rather than removing the fragment at once.
        bottomAnimatorLayout.setListener(object : BottomAnimatorLayout.Listener {
            override fun onStartAnimationEnd() {
                super.onStartAnimationEnd()
            }

            override fun onStopAnimationEnd() {
                dismiss()
            }
        })
        // Reads strings at this point. Changing the fields after the view exists does not update
        // the list or the title.
        initRecyclerView(view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = requireView().findViewById<TextView>(R.id.title)
        title.text = titleContent
    }

    private fun initRecyclerView(view: View) {
        val mRecyclerView = view.findViewById<RecyclerView>(R.id.list)
        adapter = PreviewPhotoMoreAdapter()
        // With the default strings this adds exactly one item, so the list always has a single
        // row.
        adapter.addAll(strings.asList())
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = adapter
    }

    /**
     * Always starts the closing animation and returns true, instead of letting the dialog close
     * immediately.
     */
    override fun onBackPressed(): Boolean {
        bottomAnimatorLayout.stop()
        return true
    }

    inner class PreviewPhotoMoreAdapter : BaseAdapter<String, PreviewPhotoMoreAdapter.ViewHolder>() {


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog_preview_photo_more, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.textView.setText(getItem(position))
        }


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var textView: TextView = itemView.findViewById(R.id.text)

            init {
                itemView.setOnClickListener {
                    // Ignores clicks on a holder that no longer has an adapter position, for
                    // example during a layout change.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }
                    onclick?.invoke()
                    // Runs the callback first, then reuses onBackPressed so an item tap closes the
                    // sheet the same animated way.
                    this@PreviewPhotoMoreDialog.onBackPressed()
                }
            }
        }
    }
}
