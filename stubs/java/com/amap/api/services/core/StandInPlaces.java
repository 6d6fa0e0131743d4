/*
 * Not an AMap class: the small place table that the stand-ins of AMap search 6.9.2's
 * GeocodeSearch, PoiSearch and Inputtips answer from, in place of AMap's search servers, which
 * can't be reached here. Each place has a name, an address, its district and city, and a
 * coordinate (AMap's GCJ-02, as the map uses).
 */
package com.amap.api.services.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class StandInPlaces {

    public static final class Place {
        public final String id;
        public final String name;
        public final String address;
        public final String province;
        public final String city;
        public final String district;
        public final String adCode;
        public final LatLonPoint point;

        Place(String id, String name, String address, String province, String city, String district, String adCode,
              double latitude, double longitude) {
            this.id = id;
            this.name = name;
            this.address = address;
            this.province = province;
            this.city = city;
            this.district = district;
            this.adCode = adCode;
            this.point = new LatLonPoint(latitude, longitude);
        }

        /** The full address, as AMap formats one: province, city, district, street. */
        public String formatAddress() {
            return (province.equals(city) ? "" : province) + city + district + address;
        }

        /** Whether the place lies in [city] (a city's name); no city means any. */
        public boolean inCity(String city) {
            return city == null || city.isEmpty() || this.city.equals(city);
        }
    }

    public static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            new Place("B000A60DA1", "天安门", "东长安街", "北京市", "北京市", "东城区", "110101", 39.908722, 116.397499),
            new Place("B000A8UIN8", "故宫博物院", "景山前街4号", "北京市", "北京市", "东城区", "110101", 39.917839, 116.397029),
            new Place("B000A7BD6C", "王府井步行街", "王府井大街", "北京市", "北京市", "东城区", "110101", 39.914173, 116.410946),
            new Place("B000A816R6", "国家大剧院", "西长安街2号", "北京市", "北京市", "西城区", "110102", 39.903739, 116.389289),
            new Place("B000A83M61", "北京站", "毛家湾胡同甲13号", "北京市", "北京市", "东城区", "110101", 39.902842, 116.427341),
            new Place("B00155L3J5", "外滩", "中山东一路", "上海市", "上海市", "黄浦区", "310101", 31.240081, 121.490317),
            new Place("B00155NE0X", "东方明珠广播电视塔", "世纪大道1号", "上海市", "上海市", "浦东新区", "310115", 31.239703, 121.499763)));

    private StandInPlaces() {
    }

    /** The places within [radius] metres of [point], nearest first. */
    public static List<Place> near(LatLonPoint point, double radius) {
        List<Place> found = new ArrayList<>();
        for (Place place : PLACES) {
            if (distance(point, place.point) <= radius) {
                found.add(place);
            }
        }
        found.sort((a, b) -> Double.compare(distance(point, a.point), distance(point, b.point)));
        return found;
    }

    /** The great-circle distance in metres. */
    public static double distance(LatLonPoint a, LatLonPoint b) {
        double lat1 = Math.toRadians(a.getLatitude());
        double lat2 = Math.toRadians(b.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
