/*
 * Stand-in for AMap search 6.9.2's Inputtips (com.amap.api.services.help), which asks AMap's
 * servers: only the members this app calls. The tips come from the stand-in's place table
 * (StandInPlaces): the places whose name holds the keyword, in the query's city when it limits
 * to one, delivered on the main thread with AMap's success code 1000.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;

public final class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int code);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final List<Tip> tips = new ArrayList<>();
        for (StandInPlaces.Place place : StandInPlaces.PLACES) {
            if (!place.name.contains(query.getKeyword()) || (query.getCityLimit() && !place.inCity(query.getCity()))) {
                continue;
            }
            Tip tip = new Tip();
            tip.setID(place.id);
            tip.setName(place.name);
            tip.setDistrict((place.province.equals(place.city) ? "" : place.province) + place.city + place.district);
            tip.setAdcode(place.adCode);
            tip.setAddress(place.address);
            tip.setPostion(place.point);
            tips.add(tip);
        }
        mainHandler.post(() -> {
            if (listener != null) {
                listener.onGetInputtips(tips, 1000);
            }
        });
    }
}
