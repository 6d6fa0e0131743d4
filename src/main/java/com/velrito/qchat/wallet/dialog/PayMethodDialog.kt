/*
 * A bottom-sheet picker lists the payment platforms, leaving out any passed in as a filter, and
 * reports the one the user taps. Tapping a row stores it in method, posts it on EventBus as
 * EVENT_ACTION_PAY_METHOD_CHANGED and dismisses the picker. Closing sets method to -1 and posts
 * nothing, so listeners keep their current platform.
 */
package com.velrito.qchat.wallet.dialog

import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.manager.pay.PayPlatform
import com.velrito.qchat.wallet.adapter.PayMethodAdapter
import org.greenrobot.eventbus.EventBus

/**
 * Note：付款方式选择器
 */
class PayMethodDialog : BaseDialogFragment(), View.OnClickListener {

    /**
     * -1 means no platform was chosen.
     */
    var method: Int = -1
    private var adapter: PayMethodAdapter? = null
    private var FiltrationData: ArrayList<Int>? = null
    companion object {
        const val EVENT_ACTION_PAY_METHOD_CHANGED = "event_action_pay_method_change"
        const val PARAM_FILT_METHODS = "param_filt_methods"

        fun newInstance(filter: ArrayList<Int>?= null): PayMethodDialog {
            return PayMethodDialog().apply {
                // A null or empty filter leaves arguments unset, so FiltrationData stays null and
                // every platform is listed.
                if (!filter.isNullOrEmpty()) {
                    arguments = Bundle().apply { putSerializable(PARAM_FILT_METHODS, filter) }
                }
            }
        }
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.close) {
            method = -1
            dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.BottomSheetDialog)
        // The filter is read here in onCreate so it is ready before onViewCreated fills the list.
        FiltrationData = arguments?.getSerializable(PARAM_FILT_METHODS) as ArrayList<Int>?
    }

    override fun show(fragmentManager: FragmentManager?, tag: String?) {
        // Showing is skipped when a fragment with this tag is already present.
        if(fragmentManager?.findFragmentByTag(tag)==null){
            super.show(fragmentManager, tag)
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_pay_method, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.close).setOnClickListener(this)
        view.findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)

        adapter = PayMethodAdapter {
            method = it
            // CheckoutCounterDialog receives this event and casts the posted value to Int to set
            // its payPlatform.
            EventBus.getDefault().post(Event(EVENT_ACTION_PAY_METHOD_CHANGED,method))
            this.dismiss()
        }
        adapter?.apply {
            view.findViewById<RecyclerView>(R.id.list).adapter = this
            val data = PayPlatform.values().toMutableList()
            if(FiltrationData?.isNotEmpty() == true){
                // This removes every entry equal to one in the filter, and the remaining platforms
                // keep the order that values() returns.
                data.removeAll(FiltrationData!!)
            }
            addAll(data)
        }



    }
}
