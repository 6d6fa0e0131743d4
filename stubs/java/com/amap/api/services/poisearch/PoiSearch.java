/*
 * Stand-in for AMap search 6.9.2's PoiSearch (com.amap.api.services.poisearch), which asks AMap's
 * servers: only the members this app calls. A search answers from the stand-in's place table
 * (StandInPlaces): the places in the query's city whose name holds its keyword, within the
 * bound's range of its centre, nearest first, delivered on the main thread with AMap's success
 * code 1000.
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.Collections;

public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);

        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;

        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            // The category is kept but never read, so results are not narrowed by type, unlike
            // AMap's search, which limits them to that category.
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCity() {
            return city;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int range;

        public SearchBound(LatLonPoint center, int range) {
            this.center = center;
            this.range = range;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return range;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        ArrayList<PoiItem> pois = new ArrayList<>();
        for (StandInPlaces.Place place : StandInPlaces.PLACES) {
            String keyword = query.getQueryString();
            if (!place.inCity(query.getCity()) || (keyword != null && !place.name.contains(keyword))) {
                continue;
            }
            PoiItem poi = new PoiItem(place.id, place.point, place.name, place.address);
            poi.setCityName(place.city);
            poi.setAdName(place.district);
            if (bound != null) {
                int distance = (int) Math.round(StandInPlaces.distance(bound.getCenter(), place.point));
                if (distance > bound.getRange()) {
                    continue;
                }
                poi.setDistance(distance);
            }
            pois.add(poi);
        }
        pois.sort((a, b) -> Integer.compare(a.getDistance(), b.getDistance()));
        final PoiResult result = PoiResult.createPagedResult(query, bound, Collections.emptyList(), Collections.emptyList(),
                20, 1, pois);
        mainHandler.post(() -> {
            if (listener != null) {
                // This stub always reports code 1000 and has no failure path, whereas AMap's
                // search reports other codes when a request fails.
                listener.onPoiSearched(result, 1000);
            }
        });
    }
}
