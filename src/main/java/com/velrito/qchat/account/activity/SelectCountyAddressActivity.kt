/*
 * Shows the counties of one city, read from a bundled JSON asset, and reports the one the user
 * taps. jumpActivity puts the province and city names and their two list positions into the
 * Intent. initData reads them back from the saved Bundle or the Intent, and onSaveInstanceState
 * writes them again so they survive recreation. onCreate parses the asset and fills the adapter
 * with the child list found at those two positions. Tapping a row posts an Event with the
 * province, city and county names on the default EventBus, then closes the screen.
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
import com.velrito.qchat.account.model.CountyAddressModel
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.GsonParser
import com.velrito.qchat.component.TitleBar

import java.io.BufferedReader
import java.io.InputStreamReader

import kotlinx.android.synthetic.main.activity_select_address.*

import org.greenrobot.eventbus.EventBus

class SelectCountyAddressActivity : BaseActivity() {

    /**
     * These names are never used for lookup; they are only passed on in the posted Event, and they
     * stay null when the Intent lacks the extras.
     */
    private var cityOrProvince: String? = null
    private var city: String? = null

    /**
     * Index into the parsed province list and then into that province's city list. An index out of
     * range throws inside getAddressList, where the catch leaves the list empty.
     */
    private var cityOrProvincePosition = 0
    private var cityPosition = 0

    companion object {
        private const val KEY_CITY_OR_PROVINCE = "city_or_province"
        private const val KEY_CITY = "city"
        private const val KEY_CITY_OR_PROVINCE_POSITION = "city_or_province_position"
        private const val KEY_CITY_POSITION = "city_position"

        /**
         * The parameter order is city position before province position, the reverse of the order
         * in which they are stored, so callers must pass them in this order.
         */
        fun jumpActivity(context: Context, cityOrProvinceAddress: String, city: String, cityPosition: Int, cityOrProvincePosition: Int) {
            val intent = Intent(context, SelectCountyAddressActivity::class.java)
            intent.putExtra(KEY_CITY_OR_PROVINCE, cityOrProvinceAddress);
            intent.putExtra(KEY_CITY, city);
            intent.putExtra(KEY_CITY_OR_PROVINCE_POSITION, cityOrProvincePosition);
            intent.putExtra(KEY_CITY_POSITION, cityPosition);
            context.startActivity(intent)
        }
    }

    /**
     * The adapter is created with the activity because every ViewHolder click reads the tapped
     * item back from this same instance.
     */
    val adapter = Adapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before getAddressList, which indexes the parsed data with the restored
        // positions.
        initData(savedInstanceState)
        setContentView(R.layout.activity_select_address)

        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                finish()
            }
        })

        list.setLayoutManager(LinearLayoutManager(this))
        list.setAdapter(adapter)
        getAddressList("address_data.json");
    }

    /**
     * Reads the whole asset line by line and joins the lines without newlines, which JSON
     * tolerates as whitespace. Any read, parse, null or index failure is printed and leaves the
     * adapter untouched.
     */
    private fun getAddressList(fileName: String) {
        val stringBuilder = StringBuilder()
        try {
            val bf = BufferedReader(
                    InputStreamReader(
                            assets
                                    .open(fileName)
                    )
            )
            var line: String?

            bf.use {
                while (true) {
                    line = bf.readLine()
                    if (line == null)
                        break
                    stringBuilder.append(line)
                }
            }
            // The anonymous TypeToken subclass keeps the generic List element type, which erasure
            // would drop, so Gson can build CityOrProvinceAddressModel items.
            val listType = object : TypeToken<List<CityOrProvinceAddressModel>>() {

            }.type

            var list = GsonParser.fromJson<List<CityOrProvinceAddressModel>>(stringBuilder.toString(), listType)

            // show the counties of the chosen city
            list?.let {
                it?.let {
                    // Example: with cityOrProvincePosition 2 and cityPosition 0, the code takes
                    // the third province, its first city and that city's county list. A null child
                    // throws and lands in the catch.
                    if (!it.isEmpty()) {
                        adapter.addAll(list!![cityOrProvincePosition].child!![cityPosition].child)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun initData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // getInt returns 0 for a missing key, so an absent value selects the first entry.
            cityOrProvincePosition = savedInstanceState.getInt(KEY_CITY_OR_PROVINCE_POSITION)
            cityPosition = savedInstanceState.getInt(KEY_CITY_POSITION)
            cityOrProvince = savedInstanceState.getString(KEY_CITY_OR_PROVINCE)
            city = savedInstanceState.getString(KEY_CITY)
        } else {
            // The field's current value, 0 at this point, is the default when the extra is
            // missing.
            cityOrProvincePosition = intent.getIntExtra(KEY_CITY_OR_PROVINCE_POSITION, cityOrProvincePosition)
            cityPosition = intent.getIntExtra(KEY_CITY_POSITION, cityPosition)
            cityOrProvince = intent.getStringExtra(KEY_CITY_OR_PROVINCE)
            city = intent.getStringExtra(KEY_CITY)
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // A null outState is skipped by the safe calls, and nothing is stored in that case.
        outState?.putInt(KEY_CITY_OR_PROVINCE_POSITION, cityOrProvincePosition)
        outState?.putInt(KEY_CITY_POSITION, cityPosition)
        outState?.putString(KEY_CITY_OR_PROVINCE, cityOrProvince)
        outState?.putString(KEY_CITY, city)
        super.onSaveInstanceState(outState)
    }

    inner class Adapter : BaseAdapter<CountyAddressModel, ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_address, parent, false)
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The id is resolved from com.velrito.push.R, not from this module's R.
         */
        private val text: TextView = itemView.findViewById(com.velrito.push.R.id.text);

        init {
            // The item is looked up through adapterPosition at click time, not through the item
            // last bound. Listeners pick this result out by the "add_address_result" tag.
            itemView.setOnClickListener {
                EventBus.getDefault().post(
                        Event(
                                "add_address_result",
                                cityOrProvince,
                                city,
                                adapter.getItem(adapterPosition).name
                        )
                );
                finish()
            }
        }

        fun bind(address: CountyAddressModel) {
            text.text = address.name
        }

    }
}
