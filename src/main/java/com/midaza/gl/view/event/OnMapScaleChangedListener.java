package com.midaza.gl.view.event;

/**
 * Called when the map zoom level has changed.
 */
public interface OnMapScaleChangedListener {
    OnMapScaleChangedListener DEFAULT = new OnMapScaleChangedListener() {
        @Override
        public void onMapScaleChanged(double zoomLevel) {
        }
    };

    void onMapScaleChanged(double zoomLevel);
}
