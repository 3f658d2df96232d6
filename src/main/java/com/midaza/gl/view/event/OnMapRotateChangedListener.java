package com.midaza.gl.view.event;

/**
 * Called when the map bearing, in degrees, has changed.
 */
public interface OnMapRotateChangedListener {
    OnMapRotateChangedListener DEFAULT = new OnMapRotateChangedListener() {
        @Override
        public void onMapRotateChanged(double rotate) {
        }
    };

    void onMapRotateChanged(double rotate);
}
