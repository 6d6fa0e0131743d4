/*
 * Stand-in for AMap search 6.9.2's GeocodeSearch (com.amap.api.services.geocoder), which asks
 * AMap's servers: only the members this app calls. A reverse geocode answers from the stand-in's
 * place table (StandInPlaces): the address of the nearest place within 3 km of the point, else an
 * empty address, delivered on the main thread with AMap's success code 1000.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;

import java.util.List;

public final class GeocodeSearch {

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);

        void onGeocodeSearched(GeocodeResult result, int code);
    }

    public static final String AMAP = "autonavi";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        RegeocodeAddress address = new RegeocodeAddress();
        address.setFormatAddress("");
        List<StandInPlaces.Place> near = StandInPlaces.near(query.getPoint(), 3000);
        if (!near.isEmpty()) {
            StandInPlaces.Place place = near.get(0);
            address.setFormatAddress(place.formatAddress());
            address.setProvince(place.province);
            address.setCity(place.city);
            address.setDistrict(place.district);
            address.setAdCode(place.adCode);
        }
        final RegeocodeResult result = new RegeocodeResult(query, address);
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, 1000);
            }
        });
    }
}
