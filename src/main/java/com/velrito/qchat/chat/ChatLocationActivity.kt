/*
 * Lets the user pick a place on an AMap map and send it as a chat location. Once location
 * permission is granted, launchMap sets up the map and a marker pinned to the screen centre, so
 * the marker's position follows the camera. Each time the camera settles or the device location
 * changes, regeocode turns that position into an address. The address result fills the labels,
 * stores the city and starts a nearby POI search that fills the lower list. Search-bar text runs a
 * city-limited input-tip query into a second list, and tapping a row in either list moves the
 * camera, which restarts the chain. The title's right button screenshots the map, crops its
 * centre, posts an EventBus event with the address and coordinates, then closes.
 */
package com.velrito.qchat.chat

import android.Manifest
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.amap.api.maps.AMap
import com.amap.api.maps.AMapUtils
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.help.Inputtips
import com.amap.api.services.help.InputtipsQuery
import com.amap.api.services.help.Tip
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.velrito.qchat.R
import com.velrito.qchat.common.Event
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.base.BaseAdapter
import com.velrito.qchat.common.util.DeviceUtils
import com.velrito.qchat.component.SearchBar
import com.velrito.qchat.component.TitleBar
import com.tbruyelle.rxpermissions2.RxPermissions
import kotlinx.android.synthetic.main.activity_chat_location.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread

/**
 * The activity is its own listener for location, camera, geocode, POI and input-tip callbacks, so
 * every asynchronous result lands back in this instance.
 */
class ChatLocationActivity : BaseActivity(), AMap.OnMyLocationChangeListener, AMap.OnCameraChangeListener,
    GeocodeSearch.OnGeocodeSearchListener, PoiSearch.OnPoiSearchListener, Inputtips.InputtipsListener {
    /**
     * Applied through moveCamera each time a location fix arrives, not once at start.
     */
    private val zoomLevel = 13f
    private lateinit var aMap: AMap
    /**
     * Assigned only in the map-loaded callback; regeocode does nothing until then, while poiQuery
     * and the screenshot handler read its position and so rely on the map having loaded first.
     */
    private lateinit var marker: Marker
    private lateinit var geocodeSearch: GeocodeSearch
    private lateinit var bottomSheetBehavior: BottomSheetBehavior<*>
    private lateinit var poiAdapter: LocationAdapter
    private lateinit var tipAdapter: LocationAdapter
    /**
     * City taken from the latest reverse-geocode result; it stays null until the first result
     * arrives, and it scopes both the tip search and the POI search.
     */
    private var cityCode: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_location)
        // Map setup waits for the permission result, so the saved state is carried through to
        // launchMap rather than used here.
        checkPermission(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        map.onResume()
    }

    override fun onPause() {
        super.onPause()
        map.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        map.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        map.onDestroy()
    }

    @SuppressLint("CheckResult")
    private fun checkPermission(savedInstanceState: Bundle?) {
        RxPermissions(this).request(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
            .subscribe({
                // RxPermissions' request emits true only when every listed permission is granted.
                if (it) {
                    launchMap(savedInstanceState)
                } else {
                    alert("请打开位置权限", "提示") {
                        positiveButton("确定") {
                            finish()
                        }
                    }.apply {
                        // With cancel disabled, the only way out is the button, which finishes the
                        // activity, so the screen never stays open without a map.
                        isCancelable = false
                    }.show()
                }
            })
    }

    fun launchMap(savedInstanceState: Bundle?) {
        // MapView must receive onCreate before its map object is read below.
        map.onCreate(savedInstanceState)
        val locationStyle = MyLocationStyle()
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_location))
        locationStyle.myLocationType(1)
        locationStyle.strokeColor(Color.TRANSPARENT)
        locationStyle.radiusFillColor(Color.TRANSPARENT)
        aMap = map.map
        aMap.myLocationStyle = locationStyle
        aMap.isMyLocationEnabled = true
        aMap.uiSettings.isZoomControlsEnabled = false
        aMap.uiSettings.isMyLocationButtonEnabled = true
        aMap.setOnMyLocationChangeListener(this)
        aMap.setOnCameraChangeListener(this)
        // Places the marker at the pixel position of the camera target; because it is set by
        // pixels, it stays at that screen point while the map pans, and marker.position then
        // tracks the centre.
        aMap.setOnMapLoadedListener {
            val center = aMap.cameraPosition.target
            val screenPosition = aMap.projection.toScreenLocation(center)
            marker = aMap.addMarker(
                MarkerOptions().anchor(0.5f, 0.5f).icon(
                    BitmapDescriptorFactory
                        .fromResource(R.mipmap.ic_map_marker)
                )
            )
            marker.setPositionByPixels(screenPosition.x, screenPosition.y)
        }
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch.setOnGeocodeSearchListener(this)
        title_bar.setOnTitleButtonClickListener(object : TitleBar.OnTitleButtonClickListener {
            override fun onTitleLeftClick(v: View) {
                search_bar.quit()
                finish()
            }

            override fun onTitleRightClick(v: View) {
                // The screenshot callback below may run off the UI thread, so every view change
                // inside it is wrapped in uiThread.
                doAsync {
                    aMap.getMapScreenShot(object : AMap.OnMapScreenShotListener {
                        override fun onMapScreenShot(bitmap: Bitmap?) {

                        }

                        override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                            // A status of 0 or a missing bitmap is treated as a map that has not
                            // finished drawing: a toast is shown, and nothing is sent or closed.
                            if (status == 0 || bitmap == null) {
                                uiThread {
                                    val toast = Toast.makeText(this@ChatLocationActivity, "地图未渲染完成", Toast
                                        .LENGTH_SHORT)
                                    toast.show()
                                }
                                return
                            }

                            // The event carries the cropped image, the text of location1, then
                            // longitude before latitude; the order matters to whoever reads the
                            // event.
                            EventBus.getDefault().post(
                                Event(
                                    "prepare_send_location_message",
                                    crop(bitmap),
                                    location1.text.toString(),
                                    marker.position.longitude,
                                    marker.position.latitude
                                )
                            )
                            // The screen closes only after the event has been posted.
                            uiThread {
                                search_bar.quit()
                                finish()
                            }
                        }
                    })
                }
            }
        })
        search_bar.setOnSearchListener(object : SearchBar.OnSearchListener {
            override fun onSearchStart() {
                // The sheet is sent to STATE_HIDDEN at once either way; when it was expanded, the
                // view is removed from the layout only after a 300 ms delay, otherwise
                // immediately.
                if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    find<LinearLayout>(R.id.bottom_sheet).postDelayed({
                        find<LinearLayout>(R.id.bottom_sheet).visibility = View.GONE
                    }, 300)
                } else {
                    find<LinearLayout>(R.id.bottom_sheet).visibility = View.GONE
                }
                // BottomSheetBehavior accepts STATE_HIDDEN only while isHideable is true, so the
                // flag is set before the state.
                bottomSheetBehavior.isHideable = true
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
            }

            override fun onSearchStop() {
                find<RecyclerView>(R.id.tip_list).visibility = View.GONE
                // Turning hideable off again keeps the collapsed sheet from being swiped away; the
                // view reappears 300 ms after the state change.
                bottomSheetBehavior.isHideable = false
                bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
                find<LinearLayout>(R.id.bottom_sheet).postDelayed({
                    find<LinearLayout>(R.id.bottom_sheet).visibility = View.VISIBLE
                }, 300)
            }

            override fun onSearch(keywords: String) {
                search(keywords)
            }
        })
        poiAdapter = LocationAdapter().apply {
            find<RecyclerView>(R.id.poi_list).run {
                layoutManager = LinearLayoutManager(this@ChatLocationActivity)
                // With no item animator, reset redraws the list without change animations.
                itemAnimator = null
                adapter = this@apply
            }
        }
        tipAdapter = LocationAdapter().apply {
            find<RecyclerView>(R.id.tip_list).run {
                layoutManager = LinearLayoutManager(this@ChatLocationActivity)
                itemAnimator = null
                adapter = this@apply
            }
        }
        // Assigned last, but the search listener above reads it, so search callbacks depend on
        // launchMap having run to this point.
        bottomSheetBehavior = BottomSheetBehavior.from(find<LinearLayout>(R.id.bottom_sheet))
    }

    fun search(location: String) {
        // cityLimit confines tips to cityCode, which is null until a reverse geocode has
        // succeeded.
        val inputtipsQuery = InputtipsQuery(location, cityCode).apply {
            cityLimit = true
        }
        val inputtips = Inputtips(this, inputtipsQuery).apply {
            setInputtipsListener(this@ChatLocationActivity)
        }
        inputtips.requestInputtipsAsyn()
    }

    private fun regeocode() {
        if (::marker.isInitialized && marker.position != null) {
            val latitude = marker.position.latitude
            val longitude = marker.position.longitude
            val latLonPoint = LatLonPoint(latitude, longitude)
            // Searches a 50-unit radius around the marker using AMap coordinates; the result
            // arrives in onRegeocodeSearched.
            val query = RegeocodeQuery(latLonPoint, 50f, GeocodeSearch.AMAP)
            geocodeSearch.getFromLocationAsyn(query)
        }
    }

    private fun poiQuery() {
        // An empty keyword and type, bounded to 1000 around the marker, returns whatever POIs lie
        // near the current centre within cityCode.
        PoiSearch.Query("", "", cityCode).run {
            val poiSearch = PoiSearch(this@ChatLocationActivity, this)
            val latitude = marker.position.latitude
            val longitude = marker.position.longitude
            val latLonPoint = LatLonPoint(latitude, longitude)
            poiSearch.bound = PoiSearch.SearchBound(latLonPoint, 1000)
            poiSearch.setOnPoiSearchListener(this@ChatLocationActivity)
            poiSearch.searchPOIAsyn()
        }
    }

    /**
     * Cuts a centred rectangle two thirds of the device width wide with a 5:3 aspect. For example,
     * a device width of 1080 gives 720 by 432, and a 1080 by 1920 screenshot starts at x 180, y
     * 744.
     */
    fun crop(source: Bitmap): Bitmap {
        val originWidth = source.width
        val originHeight = source.height
        val width = DeviceUtils.width * 2 / 3
        val height = width * 3 / 5
        val startX = (originWidth - width) / 2
        val startY = (originHeight - height) / 2
        // The source bitmap is recycled once the copy is made, so callers must not touch it
        // afterwards.
        return Bitmap.createBitmap(source, startX, startY, width, height, null, false).apply {
            if (!source.isRecycled) {
                source.recycle()
            }
        }
    }

    override fun onMyLocationChange(location: Location?) {
        if (location != null) {
            // Every location change re-zooms after 500 ms and reverse-geocodes straight away.
            map.postDelayed({
                aMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel))
            }, 500)
            regeocode()
        }
    }

    override fun onCameraChange(cameraPosition: CameraPosition?) {

    }

    override fun onCameraChangeFinish(cameraPosition: CameraPosition?) {
        // Fires after any camera move, including the animation started by tapping a list row, so
        // the address and POIs always follow the new centre.
        regeocode()
    }

    override fun onGeocodeSearched(geocodeResult: GeocodeResult?, matchCode: Int) {

    }

    override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, matchCode: Int) {
        // Only matchCode 1000 with a non-null address is handled; otherwise the labels, the city
        // and the POI list keep their previous content.
        if (matchCode == 1000 && regeocodeResult != null) {
            val regeocodeAddress = regeocodeResult.regeocodeAddress
            if (regeocodeAddress != null) {
                // Both labels get the same address; location1 is the one read when sending.
                find<TextView>(R.id.location1).text = regeocodeAddress.formatAddress
                find<TextView>(R.id.location2).text = regeocodeAddress.formatAddress
                cityCode = regeocodeAddress.city
                // The POI search is chained here so that it uses the freshly stored cityCode.
                poiQuery()
            }
        }
    }

    override fun onPoiItemSearched(poiItem: PoiItem?, matchCode: Int) {

    }

    override fun onPoiSearched(poiResult: PoiResult?, matchCode: Int) {
        if (poiResult != null) {
            // reset replaces the whole list and the view jumps back to the first row; a null
            // result empties the list.
            poiAdapter.reset(poiResult.pois)
            poi_list.scrollToPosition(0)
        } else {
            poiAdapter.clear()
        }
    }

    override fun onGetInputtips(tips: MutableList<Tip>?, code: Int) {
        // Null or empty tips hide the tip list and show a toast instead.
        if (tips != null && tips.size > 0) {
            tipAdapter.reset(tips)
            tip_list.visibility = View.VISIBLE
        } else {
            tip_list.visibility = View.GONE
            toast("无搜索结果")
        }
    }

    /**
     * Rows hold PoiItem or Tip values typed as Any; binding and clicks branch on the runtime type,
     * and any other type is left blank and ignored.
     */
    inner class LocationAdapter : BaseAdapter<Any, LocationAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationAdapter.ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_list_location, parent, false)
            )
        }

        override fun onBindViewHolder(holder: LocationAdapter.ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val location = itemView.find<TextView>(R.id.location)
            private val distance = itemView.find<TextView>(R.id.distance)

            init {
                // A click only animates the camera; the address, POI refresh and marker update
                // follow from onCameraChangeFinish.
                itemView.setOnClickListener {
                    val item = getItem(adapterPosition)
                    if (item is PoiItem) {
                        item.latLonPoint?.run {
                            val position = LatLng(latitude, longitude)
                            aMap.animateCamera(CameraUpdateFactory.newLatLng(position))
                        }
                    } else if (item is Tip) {
                        item.point?.run {
                            val position = LatLng(latitude, longitude)
                            aMap.animateCamera(CameraUpdateFactory.newLatLng(position))
                        }
                    }
                }
            }

            fun bind(data: Any) {
                when (data) {
                    is PoiItem -> {
                        location.text = data.title
                        // The POI distance is divided by 1000 and shown with two decimals, so 1234
                        // displays as 1.23.
                        distance.text = "距离${String.format("%.2f", data.distance / 1000f)}千米"
                    }

                    is Tip -> {
                        location.text = data.district + data.name
                        // Tip distance is a straight line from the device's own location rather
                        // than from the marker; a tip without a point shows the fallback text.
                        val centerPoint = aMap.myLocation?.let { LatLng(it.latitude, it.longitude) }
                        distance.text = data.point?.let {
                            val endPoint = LatLng(it.latitude, it.longitude)
                            val distance = AMapUtils.calculateLineDistance(centerPoint ?: return@let null, endPoint)
                            "距离${String.format("%.2f", distance / 1000f)}千米"
                        } ?: "距离未知"
                    }
                }
            }
        }
    }
}
