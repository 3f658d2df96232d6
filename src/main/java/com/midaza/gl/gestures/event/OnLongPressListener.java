package com.midaza.gl.gestures.event;

/**
 * A long press at screen x/y.
 */
public interface OnLongPressListener {
    OnLongPressListener DEFAULT = new OnLongPressListener() {
        @Override
        public void onLongPress(float x, float y) {
        }
    };

    void onLongPress(float x, float y);
}
