package com.midaza.gl.view.event;

/**
 * Called when the map tilt, in degrees, has changed.
 */
public interface OnMapSkewChangedListener {
    OnMapSkewChangedListener DEFAULT = new OnMapSkewChangedListener() {
        @Override
        public void onMapSkewChanged(float skewAngle) {
        }
    };

    void onMapSkewChanged(float skewAngle);
}
