/*
 * Shows a bottom sheet list of lock-delay choices and reports the chosen one to a caller-supplied
 * listener. init must run before the view is created, because the item click handler reads the
 * lateinit listener. The list opens with the entry that matches the stored privacy delay already
 * selected. Every way out (done, close, back, or picking an item) first runs the layout's stop
 * animation, and that animation's end callback dismisses the fragment.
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
import com.velrito.qchat.account.adapter.SetLockTimeAdapter
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.impl.OnItemClickListener
import com.velrito.qchat.common.widget.BottomAnimatorLayout
import com.velrito.qchat.manager.account.privacyManager

class SetLockTimeDialog : BaseDialogFragment() {

    private lateinit var adapter: SetLockTimeAdapter
    private lateinit var bottomAnimatorLayout: BottomAnimatorLayout

    private lateinit var onListener: OnListener

    /**
     * times and timeInts are index-aligned, so the label at position i is reported together with
     * the minute count at the same i.
     */
    companion object {
        private const val LOCK_TIME_MOMENT = 0
        private const val LOCK_TIME_1_MIN = 1
        private const val LOCK_TIME_5_MIN = 5
        private const val LOCK_TIME_15_MIN = 15
        private const val LOCK_TIME_30_MIN = 30

        private val timeInts = intArrayOf(LOCK_TIME_MOMENT, LOCK_TIME_1_MIN, LOCK_TIME_5_MIN, LOCK_TIME_15_MIN, LOCK_TIME_30_MIN)
        val times = arrayOf("瞬间", "1min", "5min", "15min", "30min")
    }

    fun init(onListener: OnListener, activity: Activity) {
        this.onListener = onListener
        mOwnerActivity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.dialog_set_lock_time, container, false)

        bottomAnimatorLayout = view.findViewById(R.id.container)

        view.findViewById<View>(R.id.tv_done).setOnClickListener { bottomAnimatorLayout.stop() }
        view.findViewById<View>(R.id.iv_close).setOnClickListener { bottomAnimatorLayout.stop() }

        bottomAnimatorLayout.setListener(object : BottomAnimatorLayout.Listener {
            override fun onStopAnimationEnd() {
                dismiss()
            }
        })

        initRecyclerView(view)

        return view
    }

    private fun initRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.list)

        adapter = SetLockTimeAdapter(object : com.velrito.qchat.common.impl.OnItemClickListener() {
            override fun onClick(view: View, position: Int) {
                onListener.listener(times[position], timeInts[position])
                bottomAnimatorLayout.stop()
            }
        })
        val privacyManager = privacyManager
        // Converts the stored delay from milliseconds to minutes. For example, 300000 ms gives 5,
        // which the loop below finds at index 2.
        val delayTime = (privacyManager.delayTime / 60 / 1000).toInt()
        var select = 0
        if (timeInts.isNotEmpty()) {
            for (i in 0..(timeInts.size - 1)) {
                // A zero delay stops at index 0 straight away. A delay with no matching entry,
                // such as 10 minutes, also leaves select at 0.
                if ((delayTime == 0) || (timeInts[i] == delayTime)) {
                    select = i
                    break
                }
            }
        }
        adapter.select = select
        adapter.addAll(times.asList())
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    /**
     * Returning true consumes the back press, so the dialog closes through the animation rather
     * than at once.
     */
    override fun onBackPressed(): Boolean {
        bottomAnimatorLayout.stop()
        return true
    }

    interface OnListener {
        fun listener(item: String, time: Int)
    }

}
