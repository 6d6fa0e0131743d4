/*
 * Stand-in for AMap 3D map 6.9.4's CameraUpdate (com.amap.api.maps): a camera move the map
 * stand-in applies. A null target keeps the camera's target; a NaN zoom keeps its zoom.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
