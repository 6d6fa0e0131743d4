/*
 * Stand-in for AMap 3D map 6.9.4's AMap (com.amap.api.maps), the map object behind MapView: only
 * the members this app calls. It keeps the camera (a target and a zoom level), the markers and the
 * settings, and tells the listeners as the real map does: loaded once, the camera's change after
 * each move, and, with my-location on, each location the device's LocationManager reports (the
 * camera first moves there). A screenshot is the map view drawn into a bitmap.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

public final class AMap {

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    /** AMap's own start: Beijing at zoom level 10. */
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private Location myLocation;
    private boolean loaded;
    private OnMapLoadedListener mapLoadedListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private OnCameraChangeListener cameraChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onMyLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    AMap(MapView view) {
        this.view = view;
    }

    MapView getView() {
        return view;
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Projection getProjection() {
        return projection;
    }

    public final void moveCamera(CameraUpdate update) {
        LatLng target = update.target != null ? update.target : camera.target;
        float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
        final CameraPosition moved = camera;
        view.post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(moved);
                cameraChangeListener.onCameraChangeFinish(moved);
            }
        });
    }

    /** The camera moves at once: the stand-in has no frames to animate through. */
    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(this, options);
    }

    public final MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public final void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Locating starts once the map has loaded, as the real map's blue dot does. */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) {
            locationManager().removeUpdates(locationListener);
        } else if (loaded) {
            startLocating();
        }
    }

    public final Location getMyLocation() {
        return myLocation;
    }

    public final void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public final void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** The map as shown, drawn on the main thread; status 0 and no bitmap while it has no size. */
    public final void getMapScreenShot(final OnMapScreenShotListener listener) {
        view.post(() -> {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                listener.onMapScreenShot(null, 0);
                return;
            }
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            listener.onMapScreenShot(bitmap, 1);
        });
    }

    void onLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
        if (myLocationEnabled) {
            startLocating();
        }
    }

    void onDestroy() {
        locationManager().removeUpdates(locationListener);
    }

    private LocationManager locationManager() {
        return (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The last known fix first, then each new one; the app has asked for the location permissions. */
    @SuppressWarnings("MissingPermission")
    private void startLocating() {
        LocationManager manager = locationManager();
        for (String provider : manager.getProviders(true)) {
            Location last = manager.getLastKnownLocation(provider);
            if (last != null && (myLocation == null || last.getTime() > myLocation.getTime())) {
                myLocation = last;
            }
            manager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
        }
        if (myLocation != null) {
            onMyLocation(myLocation);
        }
    }

    private void onMyLocation(Location location) {
        myLocation = location;
        moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        if (myLocationChangeListener != null) {
            myLocationChangeListener.onMyLocationChange(location);
        }
    }
}
