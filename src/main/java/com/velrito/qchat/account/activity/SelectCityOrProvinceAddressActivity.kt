/*
 * Shows the first step of the address picker: every top-level entry parsed from the bundled
 * address_data.json asset, listed in a RecyclerView. Tapping a row opens SelectCityAddressActivity
 * with that entry's name and its index in the parsed list. The next screen uses that index to pick
 * the same entry's children from the same asset. The activity registers with EventBus in onCreate
 * and unregisters in onDestroy, and an "add_address_result" event finishes it, so the picker
 * closes after an address is added.
 */
package com.velrito.qchat.account.activity

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.velrito.qchat.R
import com.velrito.qchat.account.model.CityOrProvinceAddressModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.component.TitleBar
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.android.synthetic.main.activity_select_address.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SelectCityOrProvinceAddressActivity : BaseActivity() {
    /**
     * Created with the activity and filled once by getAddressList; after that, the row click
     * handler only reads from it.
     */
    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        getAddressList("address_data.json")
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun getAddressList(fileName: String) {
        val stringBuilder: StringBuilder = StringBuilder()
        try {
            // Lines are concatenated without separators before parsing; JSON does not depend on
            // them.
            val bf = BufferedReader(InputStreamReader(assets.open(fileName)))
            var line: String? = null
            try {
                while (true) {
                    line = bf.readLine() ?: break
                    stringBuilder.append(line)
                }
            } finally {
                bf.close()
            }

            val type = object : TypeToken<List<CityOrProvinceAddressModel>>() {}.type
            val result = GsonParser.fromJson<List<CityOrProvinceAddressModel>>(stringBuilder.toString(), type)
            // A null or empty parse result leaves the list empty. Otherwise every entry is shown
            // in file order, so a row's index equals its index in the JSON array.
            if (result != null && result.isNotEmpty()) {
                adapter.addAll(result)
            }
        } catch (e: Exception) {
            // Errors reading or parsing the asset are only logged, leaving an empty list.
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Any action other than "add_address_result" is ignored.
        when (event.action) {
            "add_address_result" -> {
                finish()
            }
        }
    }

    inner class Adapter : BaseAdapter<CityOrProvinceAddressModel, ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text: TextView = itemView.findViewById(R.id.text)

        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The row index works as an index into the city screen's parsed array because
                    // both screens read the same asset and this list shows it in order.
                    val position = adapterPosition
                    SelectCityAddressActivity.jumpActivity(this@SelectCityOrProvinceAddressActivity, adapter.getItem(position).name, position)
                }

            })
        }

        fun bind(address: CityOrProvinceAddressModel) {
            text.text = address.name
        }

    }
}
