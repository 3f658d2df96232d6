package com.midaza.gl.gestures.event;

/**
 * A double tap at screen x/y. Returning true suppresses the map's zoom-in.
 */
public interface OnDoubleTapListener {
    OnDoubleTapListener DEFAULT = new OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(float x, float y) {
            return false;
        }
    };

    boolean onDoubleTap(float x, float y);
}
