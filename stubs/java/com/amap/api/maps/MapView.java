/*
 * Stand-in for AMap 3D map 6.9.4's MapView (com.amap.api.maps), whose map is drawn by a native GL
 * renderer that can't run here: only the members this app calls. It takes the place of the served
 * class of the same name (the build's own classes come before the served jar on the class path).
 * The view draws no tiles, only a plain background; its AMap keeps the camera, the markers and the
 * device's location. The map reports itself loaded once the view is attached and laid out.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private AMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xE9, 0xE5, 0xDC));
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    /** The map loads after the first layout: the posted call runs once the view is attached. */
    public final void onCreate(Bundle savedInstanceState) {
        post(() -> getMap().onLoaded());
    }

    public final void onResume() {
    }

    public final void onPause() {
    }

    public final void onDestroy() {
        if (map != null) {
            map.onDestroy();
        }
    }

    public final void onSaveInstanceState(Bundle outState) {
    }
}
