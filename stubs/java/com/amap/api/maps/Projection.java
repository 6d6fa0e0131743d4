/*
 * Stand-in for AMap 3D map 6.9.4's Projection (com.amap.api.maps): screen points to coordinates
 * and back around the camera, whose target is the map view's centre. A pixel spans
 * 360 / (256 * 2^zoom) degrees, the Web Mercator scale at the equator, in both directions.
 */
package com.amap.api.maps;

import android.graphics.Point;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class Projection {

    private final AMap map;

    Projection(AMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        CameraPosition camera = map.getCameraPosition();
        double degrees = degreesPerPixel(camera.zoom);
        MapView view = map.getView();
        return new LatLng(camera.target.latitude - (point.y - view.getHeight() / 2) * degrees,
                camera.target.longitude + (point.x - view.getWidth() / 2) * degrees);
    }

    public Point toScreenLocation(LatLng latLng) {
        CameraPosition camera = map.getCameraPosition();
        double degrees = degreesPerPixel(camera.zoom);
        MapView view = map.getView();
        return new Point((int) Math.round(view.getWidth() / 2 + (latLng.longitude - camera.target.longitude) / degrees),
                (int) Math.round(view.getHeight() / 2 - (latLng.latitude - camera.target.latitude) / degrees));
    }

    private static double degreesPerPixel(float zoom) {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }
}
