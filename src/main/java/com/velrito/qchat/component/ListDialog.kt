/*
 * Shows a list of Serializable items in a dialog fragment and reports the tapped item to a
 * listener. newInstance packs the title, items and background color into the arguments bundle.
 * After the view is created, initView wires the RecyclerView and close button. initData then reads
 * the arguments into observable properties whose setters push the title into the view, the list
 * into the adapter and the color into backgroundColor. Item taps and the close button call
 * onBackPressed, which stops the BottomAnimatorLayout, and the dialog dismisses when that stop
 * animation ends.
 */
package com.velrito.qchat.component

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.widget.BottomAnimatorLayout

import java.io.Serializable

import kotlin.properties.Delegates

class ListDialog<T : Serializable> : BaseDialogFragment() {
    interface OnItemSelectListener<T> {
        fun onItemSelect(data: T, position: Int)
    }

    /**
     * Assigning a value writes it into the title view at once, so it may only be set while the
     * view exists; the initial empty value does not trigger the observer.
     */
    private var titleStr: String by Delegates.observable("") { _, _, v -> view!!.findViewById<TextView>(R.id.title).text = v }
    /**
     * Each assignment replaces the adapter's contents through reset.
     */
    private var data: List<T> by Delegates.observable(ArrayList()) { _, _, v -> adapter.reset(v) }
    var listener: OnItemSelectListener<T>? = null
    /**
     * Governs only taps on the root view; item taps and the close button close the dialog
     * regardless of this flag.
     */
    var autoDissmiss = true
    private var bgColor: Int by Delegates.observable(R.color.color_transparent_yellow) { _, _, v -> backgroundColor = v }
    val adapter: ListAdapter = ListAdapter()

    companion object {
        const val LIST_DIALOG_TITLE = "list_dialog_title"
        const val LIST_DIALOG_DATA = "list_dialog_data"
        const val LIST_DIALOG_BG_COLOR = "list_dialog_bg_color"

        // The list is taken as an ArrayList so it can go into the bundle with putSerializable, and
        // keeping everything in the arguments lets a recreated fragment read the same values.
        fun <T : Serializable> newInstance(title: String, data: ArrayList<T>, bgColor: Int = R.color.color_transparent_yellow): ListDialog<T> {
            val dialog = ListDialog<T>()
            dialog.arguments = Bundle().apply {
                putString(LIST_DIALOG_TITLE, title)
                putSerializable(LIST_DIALOG_DATA, data)
                putInt(LIST_DIALOG_BG_COLOR, bgColor)
            }
            return dialog
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_list, container, false)
    }

    /**
     * Lambda form of listener, for callers that pass a block.
     */
    fun setListener(l: (T, Int) -> Unit) {
        listener = object : OnItemSelectListener<T> {
            override fun onItemSelect(data: T, position: Int) = l(data, position)
        }
    }

    /**
     * Sets the title size in sp; because of view!!, it throws if called before the view is created
     * or after it is destroyed.
     */
    fun setTileSize(size: Float) {
        view!!.findViewById<TextView>(R.id.title).setTextSize(TypedValue.COMPLEX_UNIT_SP, size)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        // Taps that reach the root view, outside any clickable child, dismiss at once without the
        // stop animation.
        this.view?.setOnClickListener { if (autoDissmiss) dismiss() }
        initData()
        // Dismissing when the container's stop animation completes is what closes the dialog after
        // item and close-button taps.
        this.view!!.findViewById<BottomAnimatorLayout>(R.id.container).setListener(object : BottomAnimatorLayout.Listener {
            override fun onStopAnimationEnd() {
                dismiss()
            }
        })
    }

    private fun initData() {
        // The cast is unchecked, and a missing argument or one that is not an ArrayList yields an
        // empty list.
        data = arguments?.getSerializable(LIST_DIALOG_DATA) as? ArrayList<T> ?: ArrayList()
        // getInt returns 0 for a missing key, so the resource default applies only when there is
        // no arguments bundle at all.
        bgColor = arguments?.getInt(LIST_DIALOG_BG_COLOR) ?: R.color.color_transparent_yellow
        titleStr = arguments?.getString(LIST_DIALOG_TITLE, "") ?: ""
    }

    protected override fun onBackPressed(): Boolean {
        // Starts the container's stop animation; the listener set in onViewCreated dismisses the
        // dialog when it ends.
        view!!.findViewById<BottomAnimatorLayout>(R.id.container).stop()
        return super.onBackPressed()
    }

    private fun initView() {
        view!!.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context!!)
        view!!.findViewById<RecyclerView>(R.id.list).adapter = adapter
        // The close button goes through the same animated path as the back key.
        view!!.findViewById<ImageView>(R.id.close).setOnClickListener { onBackPressed() }
    }


    /**
     * Declared inner so that holders can reach the dialog's listener and onBackPressed.
     */
    inner class ListAdapter : BaseAdapter<T, ListAdapter.Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(layoutInflater!!.inflate(R.layout.item_list_dialog, parent, false))
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            holder.bind(position)
        }


        inner class Holder(itemView: View?) : RecyclerView.ViewHolder(itemView!!) {
            private val tv = itemView?.findViewById<TextView?>(R.id.tv)
            private val line = itemView?.findViewById<View?>(R.id.line)
            /**
             * Reports the item at the holder's current adapter position, then closes the dialog
             * through the animated back path.
             */
            private val onclick = View.OnClickListener {
                listener?.onItemSelect(getItem(adapterPosition), adapterPosition)
                onBackPressed()
            }

            init {
                itemView?.setOnClickListener(onclick)
            }

            fun bind(position: Int) {
                // Row text comes from the item's toString.
                tv?.text = getItem(position).toString()
                // The divider is hidden under the last item
                if (position == itemCount - 1) {
                    line?.visibility = View.INVISIBLE
                } else {
                    // Set to visible explicitly because a recycled holder may still be hidden from
                    // when it was bound to the last row.
                    line?.visibility = View.VISIBLE
                }
            }
        }

    }

}
