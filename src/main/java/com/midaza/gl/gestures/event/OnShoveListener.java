package com.midaza.gl.gestures.event;

import com.midaza.gl.gestures.gesture.ShoveGesture;

/**
 * Shove gesture callbacks, each with the detecting gesture.
 */
public interface OnShoveListener {
    void onShoveBegin(ShoveGesture detector);

    void onShove(ShoveGesture detector);

    void onShoveEnd(ShoveGesture detector);
}
