/*
 * Shows the second step of an address picker: the cities under one province chosen on the previous
 * screen. The province's index and name arrive through the launch intent, or through the
 * saved-state bundle after recreation. The index selects an entry in a bundled JSON asset, and
 * that entry's children fill a RecyclerView. Tapping a city forwards the province name, the city
 * name, the tapped row and the province index to SelectCountyAddressActivity. An
 * "add_address_result" event on EventBus closes this screen, so the picker stack unwinds once an
 * address has been added.
 */
package com.velrito.qchat.account.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.reflect.TypeToken
import com.velrito.qchat.R
import com.velrito.qchat.account.model.CityAddressModel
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

class SelectCityAddressActivity : BaseActivity() {

    companion object {
        private const val KEY_CITY_OR_PROVINCE = "city_or_province"
        private const val KEY_CITY_OR_PROVINCE_POSITION = "city_or_province_position"

        /**
         * Both extras use the same keys that initData and onSaveInstanceState read and write, so
         * the index and the name travel together from launch through any recreation.
         */
        fun jumpActivity(context: Context, cityOrProvinceAddress: String, position: Int) {
            val intent = Intent(context, SelectCityAddressActivity::class.java)
            intent.putExtra(KEY_CITY_OR_PROVINCE, cityOrProvinceAddress)
            intent.putExtra(KEY_CITY_OR_PROVINCE_POSITION, position)
            context.startActivity(intent)
        }
    }

    /**
     * Index into the top-level array of address_data.json; it stays 0 when the intent carries no
     * position extra.
     */
    private var cityOrProvincePosition: Int = 0

    /**
     * Province name from the previous screen; the row click handler passes it on unchanged.
     */
    private var cityOrProvince: String? = null

    private val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before getAddressList, which indexes the parsed list with
        // cityOrProvincePosition.
        initData(savedInstanceState)
        setContentView(R.layout.activity_select_address)
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        getAddressList("address_data.json")
        // Registering here pairs with the unregister in onDestroy, so this activity receives
        // events only while it exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun getAddressList(fileName: String) {
        val stringBuilder: StringBuilder = StringBuilder()
        try {
            // Reads the asset line by line and joins the lines without separators; JSON needs no
            // line breaks, so parsing is unaffected.
            val bf = BufferedReader(InputStreamReader(assets.open(fileName)))
            try {
                var line: String? = null
                while (true) {
                    line = bf.readLine() ?: break
                    stringBuilder.append(line)
                }
            } finally {
                bf.close()
            }

            val type = object : TypeToken<List<CityOrProvinceAddressModel>>() {}.type
            val result = GsonParser.fromJson<List<CityOrProvinceAddressModel>>(stringBuilder.toString(), type)
            if (result != null && result.isNotEmpty()) {
                // The province entry at cityOrProvincePosition supplies its child list. For
                // example, index 2 lists the cities of the third top-level entry in the file.
                val list = result[cityOrProvincePosition].child as MutableList<CityAddressModel>?
                adapter.addAll(list!!)
            }
        } catch (e: Exception) {
            // A failure to open, read or parse the asset is only logged, and the list stays empty.
            e.printStackTrace()
        }
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A saved bundle takes precedence over the intent, so after recreation the screen uses the
        // values written in onSaveInstanceState.
        if (savedInstanceState != null) {
            cityOrProvincePosition = savedInstanceState.getInt(KEY_CITY_OR_PROVINCE_POSITION)
            cityOrProvince = savedInstanceState.getString(KEY_CITY_OR_PROVINCE)
        } else {
            cityOrProvincePosition = intent.getIntExtra(KEY_CITY_OR_PROVINCE_POSITION, cityOrProvincePosition)
            cityOrProvince = intent.getStringExtra(KEY_CITY_OR_PROVINCE)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // Written under the same keys that initData reads, so the next onCreate finds them in
        // savedInstanceState.
        outState?.putInt(KEY_CITY_OR_PROVINCE_POSITION, cityOrProvincePosition)
        outState?.putString(KEY_CITY_OR_PROVINCE, cityOrProvince)
        super.onSaveInstanceState(outState)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Only "add_address_result" is handled; any other action is ignored.
        when (event.action) {
            "add_address_result" -> {
                finish()
            }
        }
    }

    inner class Adapter : BaseAdapter<CityAddressModel, ViewHolder>() {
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
                    // The position is read at click time, so it reflects the row's current place
                    // in the adapter rather than where it was when bound.
                    val position = adapterPosition
                    var city = adapter.getItem(position).name
                    // Placeholder city names are passed on as empty
                    if (city == "市辖区" || city == "县") {
                        city = ""
                    }
                    val province = cityOrProvince!!

                    // Forwards the tapped city's row index as well as the province index, together
                    // with both names, to the county screen.
                    SelectCountyAddressActivity.jumpActivity(this@SelectCityAddressActivity, province, city, position, cityOrProvincePosition)
                }

            })
        }

        fun bind(address: CityAddressModel) {
            text.text = address.name
        }

    }
}
