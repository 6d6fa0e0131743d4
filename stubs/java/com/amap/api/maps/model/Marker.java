/*
 * Stand-in for AMap 3D map 6.9.4's Marker (com.amap.api.maps.model): only the members this app
 * calls. A marker stands at a coordinate, or, once set by pixels, at a point of the screen, so
 * its coordinate follows the camera.
 */
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;

public final class Marker {

    private final AMap map;
    private LatLng position;
    private Point pixels;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return pixels != null ? map.getProjection().fromScreenLocation(pixels) : position;
    }

    public void setPositionByPixels(int x, int y) {
        pixels = new Point(x, y);
    }
}
