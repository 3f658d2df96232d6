package com.midaza.gl.maps.listener;

/**
 * Called on the UI thread once the map's render context is initialized; loadMap may be called
 * from here.
 */
public interface OnMapReadyListener {
    void onMapReady();
}
