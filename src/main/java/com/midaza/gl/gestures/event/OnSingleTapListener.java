package com.midaza.gl.gestures.event;

/**
 * A confirmed single tap at screen x/y.
 */
public interface OnSingleTapListener {
    OnSingleTapListener DEFAULT = new OnSingleTapListener() {
        @Override
        public void onSingleTap(float x, float y) {
        }
    };

    void onSingleTap(float x, float y);
}
