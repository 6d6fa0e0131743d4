/*
 * Shows one shared location on an AMap map, with a centred marker and its name, and offers a
 * bottom sheet that hands the destination to an external map app for driving directions. The
 * location name, coordinates and message id arrive through jumpActivity's extras, or from the
 * saved bundle after recreation. initData reads them before initMapView uses them. Both navigation
 * buttons read the same fields. When the activity is destroyed, the message with that id is passed
 * back to the message manager along with the current time.
 */
package com.velrito.qchat.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.BottomSheetDialog
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.velrito.qchat.R
import com.velrito.qchat.common.base.BaseActivity
import com.velrito.qchat.common.util.QChatToast
import com.velrito.qchat.manager.account.messageManager

class ChatMapTargetActivity : BaseActivity() {

    private var mNavigateDialog: BottomSheetDialog? = null

    companion object {
        private const val KEY_LOCATION = "location"
        private const val KEY_LATITUDE = "latitude"
        private const val KEY_LONGITUDE = "longitude"
        private const val KEY_MESSAGE_ID = "messageId"

        /**
         * location is optional; when it is null no extra is written, and initData then falls back
         * to an empty string.
         */
        fun jumpActivity(context: Context, location: String?, latitude: Double, longitude: Double, messageId: String) {
            val intent = Intent(context, ChatMapTargetActivity::class.java)
            if (location != null) {
                intent.putExtra(KEY_LOCATION, location)
            }
            intent.putExtra(KEY_LATITUDE, latitude)
            intent.putExtra(KEY_LONGITUDE, longitude)
            intent.putExtra(KEY_MESSAGE_ID, messageId)

            context.startActivity(intent)
        }
    }

    private lateinit var location: String
    /**
     * Stays 0.0 when the intent carries no coordinate extra, because initData passes the current
     * value as the default.
     */
    private var latitude: Double = 0.toDouble()
    private var longitude: Double = 0.toDouble()
    private var messageId: String? = null

    lateinit var mAMap: AMap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_chat_map_target)

        // initData must run first, because initMapView reads latitude, longitude and location to
        // build the marker and the label.
        initData(savedInstanceState)
        initMapView(savedInstanceState)

        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<ImageView>(R.id.navigate).setOnClickListener {
            mNavigateDialog?.show()
        }

        val context: Context = this
        val contentView = View.inflate(context, R.layout.dialog_map_navigate, null)
        contentView.findViewById<View>(R.id.a_map).setOnClickListener {
            aMapNavigate(location,latitude,longitude)
            mNavigateDialog?.dismiss()
        }
        contentView.findViewById<View>(R.id.b_map).setOnClickListener {
            bMapNavigate(location,latitude,longitude)
            mNavigateDialog?.dismiss()
        }
        // The sheet is built once per activity instance and reused on every tap of the navigate
        // button; both of its options dismiss it after trying to start navigation.
        mNavigateDialog = BottomSheetDialog(context)
        mNavigateDialog?.setContentView(contentView)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The message is handed to update, together with the current time in milliseconds, only
        // when a message id was supplied and the manager still returns that message.
        messageId?.let {
            val message = messageManager.getMessage(it)
            message?.let {
                messageManager.update(message, System.currentTimeMillis())
            }
        }
    }

    private fun initData(savedInstanceState: Bundle?) {
        // A saved bundle takes priority over the launching intent, so values written by
        // onSaveInstanceState survive recreation.
        if (savedInstanceState != null) {
            location = savedInstanceState.getString(KEY_LOCATION)
            latitude = savedInstanceState.getDouble(KEY_LATITUDE)
            longitude = savedInstanceState.getDouble(KEY_LONGITUDE)
            messageId = savedInstanceState.getString(KEY_MESSAGE_ID)
        } else {
            location = intent.getStringExtra(KEY_LOCATION) ?: ""
            latitude = intent.getDoubleExtra(KEY_LATITUDE, latitude)
            longitude = intent.getDoubleExtra(KEY_LONGITUDE, longitude)
            messageId = intent.getStringExtra(KEY_MESSAGE_ID)
        }
    }

    /**
     * Writes the same keys that initData reads, then lets the MapView store its own state in the
     * same bundle.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putString(KEY_LOCATION, location)
        outState?.putDouble(KEY_LATITUDE, latitude)
        outState?.putDouble(KEY_LONGITUDE, longitude)
        outState?.putString(KEY_MESSAGE_ID, messageId)
        super.onSaveInstanceState(outState)
        findViewById<MapView>(R.id.map).onSaveInstanceState(outState)
    }

    private fun initMapView(savedInstanceState: Bundle?) {
        // The MapView's onCreate must receive the bundle before its map is fetched below.
        findViewById<MapView>(R.id.map).onCreate(savedInstanceState)

        val lng = LatLng(latitude, longitude)
        // An anchor of 0.5, 0.5 centres the icon on the coordinate.
        val options = MarkerOptions()
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_map_marker))
                .position(lng)

        mAMap = findViewById<MapView>(R.id.map).map
        mAMap.uiSettings.isZoomControlsEnabled = false
        // The marker and camera wait until the map has loaded. The camera move is posted to the
        // view's queue so it runs after that callback, centring on the point at zoom level 14.
        mAMap.setOnMapLoadedListener {
            mAMap.addMarker(options)
            findViewById<MapView>(R.id.map).post {
                mAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(lng, 14f))
            }
        }
        findViewById<TextView>(R.id.mLocation).text = location
    }

    private fun aMapNavigate(name:String,lat:Double,lon:Double){
        // If no activity in that package handles the URI, startActivity throws, and the catch
        // shows a toast prompting the user to install the app.
        try {
            val url = "amapuri://route/plan/?dlat=$lat&dlon=$lon&dname=${Uri.encode(name)}&dev=0&t=0"
            val intent = Intent("android.intent.action.VIEW")
            intent.addCategory("android.intent.category.DEFAULT")
            intent.data = Uri.parse(url)
            intent.setPackage("com.autonavi.minimap")
            startActivity(intent)
        } catch (e: Exception) {
            QChatToast.getInstance().show("请安装高德地图客户端")
        }
    }

    private fun bMapNavigate(name:String,lat:Double,lon:Double){
        try {
            // Arguments are passed as (longitude, latitude), so b[0] is the adjusted longitude and
            // b[1] the adjusted latitude; the URI below lists them latitude first.
            val b = convertCoordinate(lon, lat)
            val intent = Intent.parseUri("intent://map/direction?destination=latlng:${b[1]},${b[0]}|name:${Uri.encode(name)}&mode=driving&src=examplevendor|dialer#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end",0)
            startActivity(intent)
        } catch (e: Exception) {
            QChatToast.getInstance().show("请安装百度地图客户端")
        }
    }

    // Offsets the coordinates for Baidu Maps; 52.35987755982988 is PI * 3000 / 180
    private fun convertCoordinate(x: Double, y: Double): DoubleArray {
        val ret = DoubleArray(2)
        // Turns (x, y) into a radius and an angle, nudges each by a small term that depends on the
        // other coordinate, then converts back and adds fixed offsets. For example, (0, 0) gives z
        // = 0 and theta = 0.000003, so the result is (0.0065, 0.006).
        val z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * 52.35987755982988)
        val theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * 52.35987755982988)
        ret[0] = z * Math.cos(theta) + 0.0065
        ret[1] = z * Math.sin(theta) + 0.006
        return ret
    }

}
