/*
 * Presents a two-entry menu that leads to the payment security screen and the payment history
 * screen. Every way of closing it goes through bottomAnimatorLayout.stop(): the close button, a
 * tap on the mask, the back key and choosing an entry. The actual dismiss() only runs in the
 * listener once that stop animation has ended. Item positions in the adapter map directly onto the
 * order of the strings array.
 */
package com.velrito.qchat.wallet.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.base.BaseDialogFragment
import com.velrito.qchat.common.widget.BottomAnimatorLayout
import com.velrito.qchat.wallet.activity.PayHistoryActivity
import com.velrito.qchat.wallet.activity.PaymentSecurityActivity

class WalletMoreDialog : BaseDialogFragment() {
    private lateinit var bottomAnimatorLayout: BottomAnimatorLayout
    private lateinit var adapter: WalletMoreAdapter
    private val strings = arrayOf("支付安全", "支付记录")

    fun init(activity: Activity) {
        mOwnerActivity = activity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.dialog_wallet_more, container, false)
        bottomAnimatorLayout = rootView.findViewById(R.id.container)
        // Close and mask only start the exit animation; dismissal waits for onStopAnimationEnd
        // below.
        rootView.findViewById<View>(R.id.close).setOnClickListener { bottomAnimatorLayout.stop() }
        rootView.findViewById<View>(R.id.mask).setOnClickListener{ bottomAnimatorLayout.stop() }
        bottomAnimatorLayout.setListener(object : BottomAnimatorLayout.Listener {
            override fun onStopAnimationEnd() {
                dismiss()
            }
        })

        initRecyclerView(rootView)
        return rootView
    }

    private fun initRecyclerView(view: View) {
        val recyclerView: RecyclerView = view.findViewById(R.id.list)
        adapter = WalletMoreAdapter()
        adapter.addAll(strings.asList())
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
    }

    /**
     * Returns true to consume the back press, leaving dismissal to the end of the exit animation
     * instead of closing at once.
     */
    override fun onBackPressed(): Boolean {
        bottomAnimatorLayout.stop()
        return true
    }

    inner class WalletMoreAdapter : BaseAdapter<String, WalletMoreAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            var textView: TextView

            init {
                textView = itemView.findViewById(R.id.text)

                itemView.setOnClickListener {
                    // NO_POSITION means the holder is no longer tied to an adapter item, for
                    // example while it is being removed, so the click is dropped.
                    val pos = adapterPosition
                    if (pos == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }
                    // Positions are tied to the order of strings: 0, the first label, opens
                    // PaymentSecurityActivity and 1 opens PayHistoryActivity. Reordering the array
                    // without changing this when would send users to the wrong screen.
                    when(pos) {
                        0 -> {
                            activity?.let {
                                startActivity(Intent(it, PaymentSecurityActivity::class.java))
                            }
                        }
                        1 -> {
                            activity?.let {
                                startActivity(Intent(it, PayHistoryActivity::class.java))
                            }
                        }
                    }
                    // Reuses the back-press path to play the exit animation after launching, so
                    // the menu closes whichever entry was tapped.
                    onBackPressed()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_dialog_wallet_more, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Each row shows the label at its position in the list that initRecyclerView filled
            // from strings.
            holder.textView.text = getItem(position)
        }
    }
}
